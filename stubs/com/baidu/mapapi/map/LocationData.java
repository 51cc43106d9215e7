// Stand-in for the Baidu map SDK (not served here): map rendering can't be had, this only lets MyLocation compile.
package com.baidu.mapapi.map;

public class LocationData {
}

// Stand-in for the Umeng social SDK (not served here): the entity handed back with a share result.
package com.umeng.socialize.bean;

public class SocializeEntity {
}

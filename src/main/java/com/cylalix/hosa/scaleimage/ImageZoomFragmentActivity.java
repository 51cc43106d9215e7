/*
 * Shows a list of images in a swipeable full-screen pager, one fragment per {big URL, small URL}
 * pair passed in the intent. The title shows the current position and is shown or hidden on a tap.
 * Each fragment takes its big image from a local file, from the "chatmessage" cache or from the
 * network. While a network download runs, a background thread reports progress and the finished
 * bitmap to a Handler, and the fragment shows the cached small image until then. Dragging and
 * pinching edit a single Matrix, which every touch event clamps to the scale limits and re-centres
 * before it is applied. The static from value set by the activity decides which cache the
 * fragments use for the small image.
 */
package com.cylalix.hosa.scaleimage;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylalix.hosa.R;
import com.cylalix.hosa.util.LogUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * 缩放图片
 */
public class ImageZoomFragmentActivity extends FragmentActivity {
    public static final String TAG = "AffairDetailViewImagesActivity";
    /**
     * Key of the fragment's argument array; the activity itself reads its list under "al".
     */
    public static final String KEY_URL_ARRAY = "url_array";
    public static final String KEY_INDEX = "index";
    public static final String KEY_FROM = "from";
    public static final String KEY_FAVORITE = "favorite";
    /**
     * Values for KEY_FROM; chat is the default, and only chat and userinfo choose a cache for the
     * small image in onCreateView.
     */
    public static final int FROM_TYPE_CHAT_UI = 0;
    public static final int FROM_TYPE_USERINFO_UI = 1;
    public static final int FROM_TYPE_FAVORITE = 2;
    /**
     * 来自于哪个页面
     */
    private static int from;

    private ViewGroup vg_title;
    private TextView tv_head;

    private View btn_back;
    private View btn_right;

    private ViewPager vp;
    /**
     * Each element is {big image path or URL, small image path or URL}, as
     * ImageZoomFragment.onCreate reads it.
     */
    private ArrayList<String[]> url_array;
    private int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_imagezoom);

        vg_title = (ViewGroup) findViewById(R.id.head_title);
        tv_head = (TextView) findViewById(R.id.title_text);

        index = getIntent().getIntExtra(KEY_INDEX, 0);
        // Stored in a static field, so every ImageZoomFragment reads the value from the last
        // activity created, when it builds its view.
        from = getIntent().getIntExtra(KEY_FROM, FROM_TYPE_CHAT_UI);
        // Unchecked cast of the serialized list; a missing extra gives null and the loop below
        // then throws.
        url_array = (ArrayList<String[]>) getIntent().getSerializableExtra("al");
        for (int i = 0; i < url_array.size(); i++) {
            LogUtil.e("**--url_array--"+url_array.get(i)[0]);
        }
        vp = (ViewPager) findViewById(R.id.activity_imagezoom_viewpager);
        vp.setAdapter(new ImageZoomPageAdapter(getSupportFragmentManager(), url_array));
        vp.setCurrentItem(index);
        // The title shows the page number counted from 1, e.g. index 2 of 5 images gives
        // "第3张，共5张"; onPageSelected rewrites it the same way.
        tv_head.setText("第" + (index + 1) + "张，共" + url_array.size() + "张");

        btn_back = findViewById(R.id.btn_headLeft);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A tap on the pager switches the title bar between VISIBLE and INVISIBLE; the null check
        // covers a tap after onDestroy cleared the reference.
        vp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (vg_title != null) {
                    Log.d(TAG, "onClick(View v)");
                    if (vg_title.getVisibility() != View.VISIBLE) {
                        vg_title.setVisibility(View.VISIBLE);
                    } else {
                        vg_title.setVisibility(View.INVISIBLE);
                    }

                }
            }
        });

        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                tv_head.setText("第" + (position + 1) + "张，共" + url_array.size() + "张");
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Drops the views so late callbacks see null; the pager's click handler checks for it, but
        // getVgTitle callers do not.
        vg_title = null;
        tv_head = null;
        super.onDestroy();
    }

    /**
     * Fragments call this from onClick to toggle the title bar.
     */
    public View getVgTitle() {
        return vg_title;
    }

    /**
     * One page: loads a single image, then pans and pinch-zooms it through an image matrix; a tap
     * toggles the activity's title bar.
     */
    public static class ImageZoomFragment extends Fragment implements View.OnTouchListener, View.OnClickListener {

        /**
         * 静止初始模式
         */
        static final int NONE = 0;

        /**
         * 单点拖动模式
         */
        static final int DRAG = 1;
        /**
         * 两点触控缩放模式
         */
        static final int ZOOM = 2;
        /**
         * 外部传入的大图URL
         */
        private String big_imageUrl;
        /**
         * 外部传入的小图URL
         */
        private String small_imageUrl;
        /**
         * The full-size image; CheckView and center take the content bounds from it, and the
         * download thread replaces it when it finishes.
         */
        private Bitmap bitmap;

        /**
         * Screen metrics filled in by initView; center uses widthPixels as the horizontal bound.
         */
        private DisplayMetrics dm;
        private ImageView imgView;
        //为了变形设置的参数
        //设置变化相关的参数
        private Matrix matrix = new Matrix();
        /**
         * Snapshot of matrix at the start of a drag or pinch; each move rebuilds matrix from it,
         * so a move applies the whole offset since the start.
         */
        private Matrix savedMatrix = new Matrix();
        //手指第一次触摸的位置
        private PointF start = new PointF();
        /**
         * Pinch centre, fixed when the second finger goes down.
         */
        private PointF mid = new PointF();

        /**
         * Finger distance when the second finger went down; a pinch scales by the ratio of the
         * current distance to this one.
         */
        float oldDist = 1f;

        private ProgressBar progressBar;
        private TextView tv_progress;

        private ViewGroup vg_progressBar;

        private ViewGroup mainView;

        /**
         * 判断是不是存在滑动的事件
         */
        boolean isdrag_flag;

        /**
         * 放小倍数
         */
        private static final double ZOOM_OUT_SCALE = 0.8;
        /**
         * 放大倍数
         */
        private static final double ZOOM_IN_SCALE = 1.25;

        /**
         * Cumulative factors for small() and enlarge(); each call multiplies them and renders a
         * new copy of the original bitmap, e.g. two enlarges give 1.5625 and a small() after that
         * gives 1.25.
         */
        private float scaleWidth = 1f;
        private float scaleHeight = 1f;

        private Bitmap zoomedBMP;

        /**
         * Recomputed by CheckView on every touch as the largest scale at which the whole bitmap
         * still fits the view.
         */
        float minScaleR = 1f;// 最小缩放比例
        float MAX_SCALE = 5f;// 最大缩放比例

        /**
         * NONE, DRAG or ZOOM; set by onTouch and read by CheckView to decide whether to clamp the
         * scale.
         */
        int mode = NONE;

        /**
         * The URLs go in the arguments Bundle, so a fragment that the system recreates keeps them.
         * urlArray needs at least two elements.
         */
        public static ImageZoomFragment newInstance(String[] urlArray) {
            ImageZoomFragment izf = new ImageZoomFragment();
            Bundle args = new Bundle();
            args.putStringArray(KEY_URL_ARRAY, urlArray);
            izf.setArguments(args);
            return izf;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Index 0 is the big image and index 1 the small one; a missing argument Bundle or
            // array throws here.
            String[] urlArray = getArguments().getStringArray(KEY_URL_ARRAY);
            big_imageUrl = urlArray[0];
            small_imageUrl = urlArray[1];
            dm = new DisplayMetrics();
            // getActivity is already attached in onCreate, so the screen metrics can be read
            // before any view exists.
            initView();
            initData();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            mainView = (ViewGroup) inflater.inflate(R.layout.fragment_image_zoom, container, false);
            imgView = (ImageView) mainView.findViewById(R.id.fragment_image_zoom_iv);
            progressBar = (ProgressBar) mainView.findViewById(R.id.fragment_image_zoom_progressbar);
            tv_progress = (TextView) mainView.findViewById(R.id.fragment_image_zoom_tv_progressbar);
            vg_progressBar = (ViewGroup) mainView.findViewById(R.id.fragment_image_zoom_ll_progressbar);
            progressBar.setMax(100);
            // new File throws NullPointerException for a null path; that is caught and file stays
            // null, so the checks below go on to the cache and network cases.
            File file = null;
            try {
                file = new File(big_imageUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Case 1: the big image is a local file that exists, so it is loaded at once and touch
            // handling starts.
            if (file != null && file.exists()) {
                bitmap = ImageUtils.getBitmapByPath(big_imageUrl);
                imgView.setImageBitmap(bitmap);
                imgView.setOnTouchListener(this);
                //单击时效果有效果
                imgView.setOnClickListener(this);
            } else if (BitmapManager.findCashInSdcard(big_imageUrl, "chatmessage",
                    getActivity().getApplicationContext())) {
                // Case 2: a copy of the big image is already in the "chatmessage" cache.
                String filePath = ImageCache.getCacheAbsolutePath(big_imageUrl, "chatmessage", getActivity().getApplicationContext());
                bitmap = ImageUtils.getBitmapByPath(filePath);
                imgView.setImageBitmap(bitmap);
                Log.d(TAG, "250");
                imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imgView.setOnTouchListener(this);
                imgView.setOnClickListener(this);
            } else if (StringUtils.isHttpAddes(big_imageUrl)) {

                // Case 3: remote image. The cached small image is shown while the big one
                // downloads, and the from value picks the cache directory for it.
                String filePath = "";
                if (from == FROM_TYPE_CHAT_UI) {
                    filePath = ImageCache.getCacheAbsolutePath(small_imageUrl, "chatmessage", getActivity().getApplicationContext());
                    Log.d(TAG, "277" + filePath);

                } else if (from == FROM_TYPE_USERINFO_UI) {
                    filePath = ImageCache.getCacheAbsolutePath(small_imageUrl, null, getActivity().getApplicationContext());
                }
                bitmap = ImageUtils.getBitmapByPath(filePath);
                // The small image and the touch listeners are set only if it decoded; otherwise
                // the page stays empty until the download finishes.
                if (bitmap != null) {
                    imgView.setImageBitmap(bitmap);
                    imgView.setOnTouchListener(this);
                    imgView.setOnClickListener(this);
                }
                // The progress panel stays up until DOWN_LOAD_FINISH hides it; DOWN_LOAD_ERROR
                // leaves it shown.
                vg_progressBar.setVisibility(View.VISIBLE);
                new Thread(downLoadBitmap).start();

            }
            return mainView;
        }

        private void initData() {
        }

        private void initView() {
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        }

        private final static int DOWN_LOAD_ERROR = 101;
        private final static int UPDATE_DOWNLOAD_PROCESS = 102;
        private final static int DOWN_LOAD_FINISH = 103;
        private final static int CENTER_VIEW = 104;

        /**
         * Created with the looper of the thread that constructs the fragment, so messages from the
         * download thread are handled there and may touch views.
         */
        Handler handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    case UPDATE_DOWNLOAD_PROCESS:
                        // The progress percent comes boxed in msg.obj and fills the 0–100 bar set
                        // in onCreateView.
                        int process = (Integer) msg.obj;
                        progressBar.setProgress(process);
                        tv_progress.setText(process + "%");
                        break;
                    case DOWN_LOAD_FINISH:
                        vg_progressBar.setVisibility(View.INVISIBLE);

                        // The download thread sends this only after it has put the downloaded
                        // image in bitmap, so the runnable shows it.
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                Log.d(TAG, "324");
                                imgView.setImageBitmap(bitmap);
                                imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                imgView.setOnTouchListener(ImageZoomFragment.this);
                                //单击时效果有效果
                                imgView.setOnClickListener(ImageZoomFragment.this);
                            }
                        }, 100);

                        break;
                    // A failed download removes the touch and click handlers, so the small image
                    // stays fixed and a tap no longer toggles the title.
                    case DOWN_LOAD_ERROR:
                        imgView.setOnTouchListener(null);
                        imgView.setOnClickListener(null);
                        break;
                }
                super.handleMessage(msg);
            }

        }

                ;

        /**
         * Runs on its own thread from onCreateView; getNetBitmap blocks and returns the bitmap,
         * calling back with progress and errors along the way.
         */
        private Runnable downLoadBitmap = new Runnable() {
            public void run() {
                Bitmap bmp = BitmapManager.getNetBitmap(big_imageUrl, "chatmessage", getActivity()
                                .getApplicationContext(),

                        new BitmapManager.DownLoadPercentInterface() {

                            @Override
                            public void ondownload(int percent) {
                                // Progress is passed as a message rather than set directly,
                                // because this callback runs off the thread that owns the views.
                                Message msg = new Message();
                                msg.what = UPDATE_DOWNLOAD_PROCESS;
                                msg.obj = percent;
                                handler.sendMessage(msg);
                            }

                            @Override
                            public void finish(boolean isError) {
                                // run() sends DOWN_LOAD_FINISH once bitmap holds the image; a
                                // failed download has none and stays as DOWN_LOAD_ERROR left it.
                            }

                            @Override
                            public void error() {
                                handler.sendEmptyMessage(DOWN_LOAD_ERROR);
                            }
                        });
                // Only a non-null result replaces bitmap and triggers the swap to the big image; a
                // null result sends nothing from here.
                if (bmp != null) {
                    bitmap = bmp;
                    handler.sendEmptyMessage(DOWN_LOAD_FINISH);
                }

            }
        };

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Shadows the field with the view the event belongs to, which is the same ImageView
            // the listener was set on.
            ImageView imgView = (ImageView) v;
            // Masking strips the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
            // match for any finger.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    isdrag_flag = false;
                    // Each new gesture starts from the current matrix, so a drag continues from
                    // where the last one left off.
                    savedMatrix.set(matrix);
                    start.set(event.getX(), event.getY());
                    Log.d(TAG, "mode=DRAG");
                    mode = DRAG;
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.d(TAG, "412 MotionEvent.ACTION_MOVE");
                    if (mode == DRAG) {
                        //是一个手指拖动
                        matrix.set(savedMatrix);
                        //与按下的点的距离
                        if (Math.abs(event.getX() - start.x) > 10 || Math.abs(event.getY() - start.y) > 10) {
                            isdrag_flag = true;
                        }
                        // The offset is measured from the down point, e.g. down at (100,200) and
                        // now at (130,180) gives a translation of (30,-20) from savedMatrix.
                        matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);

                    } else if (mode == ZOOM) {
                        float newDist = spacing(event);
                        // Distances of 10 px or less are ignored, which also avoids scaling by a
                        // near-zero ratio.
                        if (newDist > 10f) {
                            matrix.set(savedMatrix);
                            //结果的倍数
                            float scale = newDist / oldDist;
                            isdrag_flag = true;

                            // E.g. fingers 200 px apart at the start and 300 px now give 1.5×
                            // around mid.
                            matrix.postScale(scale, scale, mid.x, mid.y);//缩放
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                //有手指非主要触点按下
                case MotionEvent.ACTION_POINTER_DOWN:
                    // setImageMatrix only takes effect in MATRIX scale type. The switch to it starts
                    // from the matrix that the fitted scale type drew with.
                    if (imgView.getScaleType() != ImageView.ScaleType.MATRIX) {
                        matrix.set(imgView.getImageMatrix());
                    }
                    imgView.setScaleType(ImageView.ScaleType.MATRIX);
                    // With the fingers 10 px apart or less the mode stays DRAG, and the pinch is
                    // ignored.
                    oldDist = spacing(event);
                    //判断是真正的双点触控
                    if (oldDist > 10f) {
                        savedMatrix.set(matrix);
                        //记录放大中心点
                        midPoint(mid, event);
                        mode = ZOOM;
                        isdrag_flag = true;
                        Log.d(TAG, "mode=ZOOM");


                    }
                    break;
                //有手指离开屏幕，但还有其他触点
                case MotionEvent.ACTION_POINTER_UP:
                    // When a finger lifts, dragging stops as well; the remaining finger does
                    // nothing until a new ACTION_DOWN.
                    mode = NONE;
                    Log.d(TAG, "mode=NONE");
                    break;
            }

            //处理超过边界的移动
            CheckView();
            //图片完成移动后

            imgView.setImageMatrix(matrix);

            // Returning true after a drag or zoom consumes the event, so the view's own handling
            // never sees the release and no click fires; a tap returns false and the click goes
            // through.
            return isdrag_flag;
        }

        /**
         * Clamps the scale during a pinch and then re-centres; it changes matrix only, and onTouch
         * applies it to the view afterwards.
         */
        private void CheckView() {
            Log.d(TAG, "441 CheckView()");
            float p[] = new float[9];
            matrix.getValues(p);
            if (bitmap != null) {
                {  //得到控件的缩放比例
                    // E.g. view 1080×1920 and bitmap 2160×1440 give rateW 0.5 and rateH 1.33, so
                    // minScaleR is 0.5 and the whole image fits.
                    float rateW = (float) ((imgView.getWidth() + 0.0) / bitmap.getWidth());
                    float rateH = (float) ((imgView.getHeight() + 0.0) / bitmap.getHeight());
                    minScaleR = rateW < rateH ? rateW:rateH;
                    // Matrix中是一维的数组，MSCALE_X = 0,MSKEW_X = 1,MTRANS_X = 2,MSKEW_Y = 3,MSCALE_Y = 4,MTRANS_Y = 5...
                    Log.d(TAG, dm.toString());
                    Log.d(TAG, "dm.heightPixels" + dm.heightPixels + "dm.widthPixels" + dm.widthPixels);
                    Log.d(TAG, "imgView.getWidth()" + imgView.getWidth() + "imgView.getHeight()" + imgView.getHeight());
                    Log.d(TAG, "bitmap.getWidth()" + bitmap.getWidth() + "bitmap.getHeight()" + bitmap.getHeight());
                }
            }

            int dw = imgView.getDrawable().getBounds().width();
            int dh = imgView.getDrawable().getBounds().height();

            Log.d(TAG, "drawable_X = " + dw + ", drawable_Y = " + dh);

            //图片放大的比例控制就在这里，p[0]表示X轴方向缩放的大小，p[4]表示Y轴方向缩放的大小
            if (mode == ZOOM) {
                // Below the minimum, the matrix is rebuilt as a pure scale with no translation;
                // center() then puts it back in place.
                if (p[0] < minScaleR) {
                    Log.d(TAG, "457 CheckView()");
                    matrix.setScale(minScaleR, minScaleR);
                }
                // Above MAX_SCALE, the matrix goes back to its state when the pinch began, which
                // undoes the whole pinch and not just the excess.
                if (p[0] > MAX_SCALE) {
                    Log.d(TAG, "461 CheckView()");
                    matrix.set(savedMatrix);
                }
            }
            //边界判断
            center();
        }

        /**
         * 调整图片位置：小于屏幕时居中，否则贴齐屏幕边缘
         */
        private void center() {
            center(true, true);
        }

        /**
         * Measures the bitmap as mapped by the matrix against the view's height and the screen
         * width in dm. If it is smaller it is centred; otherwise a gap at the top or left is
         * closed, or the bottom or right edge is aligned.
         */
        protected void center(boolean horizontal, boolean vertical) {

            // Measures on a copy, so the only change to matrix is the final translation.
            Matrix m = new Matrix();
            m.set(matrix);
            if (bitmap != null) {
                // The bitmap's rectangle mapped through the matrix gives its on-screen bounds
                // after scale and pan.
                RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Log.d(TAG, "496" + "bitmap.getWidth()" + bitmap.getWidth() + "bitmap.getHeight()" + bitmap.getHeight());
                m.mapRect(rect);

                float height = rect.height();
                float width = rect.width();

                float deltaX = 0, deltaY = 0;

                if (vertical) {
                    int viewHeight = imgView.getHeight();
                    Log.d(TAG, "493");
                    if (height < viewHeight) {
                        Log.d(TAG, "495");
                        // Example: mapped height 800, view 1920 and top 100 give deltaY = (1920
                        // - 800) / 2 - 100 = 460.
                        deltaY = (viewHeight - height) / 2 - rect.top;
                    } else if (rect.top > 0) {
                        // Larger than the view but with a gap at the top, so it is moved up until
                        // the top edge is flush.
                        deltaY = -rect.top;
                    } else if (rect.bottom < viewHeight) {
                        Log.d(TAG, "495" + imgView.getHeight());
                        // Otherwise a gap at the bottom is closed by moving the image down until
                        // its bottom meets the view's bottom.
                        deltaY = imgView.getHeight() - rect.bottom;
                    }

                }

                if (horizontal) {
                    int screenWidth = dm.widthPixels;
                    if (width < screenWidth) {
                        // E.g. mapped width 540 on a 1080 screen with left at 0 gives deltaX =
                        // (1080 - 540) / 2 - 0 = 270.
                        deltaX = (screenWidth - width) / 2 - rect.left;
                    } else if (rect.left > 0) {
                        deltaX = -rect.left;
                    } else if (rect.right < screenWidth) {
                        deltaX = screenWidth - rect.right;
                    }
                }
                Log.d(TAG, "528" + "deltaX=" + deltaX + "deltaY" + deltaY);
                matrix.postTranslate(deltaX, deltaY);

            }
        }


        //计算两个触摸点之间的距离
        @SuppressLint("NewApi")
        private float spacing(MotionEvent event) {
            // Needs at least two pointers; onTouch calls it only on a second finger down and
            // during ZOOM. E.g. (0,0) and (30,40) give 50.
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return FloatMath.sqrt(x * x + y * y);
        }

        //计算两个触摸点的中心点
        @SuppressLint("NewApi")
        private void midPoint(PointF point, MotionEvent event) {
            // Averages the first two pointers, e.g. (100,100) and (300,500) give (200,300).
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        }

        @Override
        public void onClick(View v) {
            Log.d(TAG, "530" + " on Click");
            // Assumes the host is ImageZoomFragmentActivity. Unlike the pager's handler, this
            // toggles between VISIBLE and GONE.
            ImageZoomFragmentActivity izf = (ImageZoomFragmentActivity) getActivity();
            Log.d(TAG, "532" + " on Click");
            View view_title = izf.getVgTitle();
            if (view_title.getVisibility() != ViewGroup.VISIBLE) {
                view_title.setVisibility(ViewGroup.VISIBLE);
            } else {
                view_title.setVisibility(ViewGroup.GONE);
            }
        }

        /**
         * 缩小图片
         */
        private void small() {
            // Renders a new bitmap from the original at the reduced cumulative scale; matrix and
            // the touch state are left unchanged.
            int bmpWidth = bitmap.getWidth();  //获取图片的宽度
            int bmpHeight = bitmap.getHeight();
            //这里一直是缩小的计算
            scaleWidth = (float) (scaleWidth * ZOOM_OUT_SCALE);  //不断按比例缩小
            scaleHeight = (float) (scaleHeight * ZOOM_OUT_SCALE);
            Matrix matrix = new Matrix();  //new一个矩阵
            matrix.postScale(scaleWidth, scaleHeight);  //设置缩放比例
            //这里是使用新的不缩放的图来得到现在的图！所以不是在原图上玩了！
            zoomedBMP = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, true);
            imgView.setImageBitmap(zoomedBMP);
        }

        /**
         * 放大图片
         */
        private void enlarge() {
            try {
                // Same as small() but with the 1.25 factor; any exception is dropped, so a failed
                // enlarge leaves the image shown before.
                int bmpWidth = bitmap.getWidth();
                int bmpHeight = bitmap.getHeight();
                scaleWidth = (float) (scaleWidth * ZOOM_IN_SCALE);  //不断的变化图片的宽、高比例
                scaleHeight = (float) (scaleHeight * ZOOM_IN_SCALE);
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);  //根据新的比例进行缩放
                zoomedBMP = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, true);  //得到放大过的图片
                imgView.setImageBitmap(zoomedBMP);
            } catch (Exception e) {
                // 放大失败时忽略
            }
        }
    }
}

/*
 * Shows a document fetched page by page from a URL, lets the user place a handwritten signature or
 * a fingerprint image at a long-pressed point, and uploads the placed marks. DownLoadBitmap either
 * loads a page already cached in the external cache directory or starts ImageAsyncTask, which
 * saves the full-size page to signFile and shows a copy scaled to the screen width. The touch
 * listener records the last press position. A long press then gets a mark either from
 * WritePadDialog or, through fpHandler, from the GfpInterface device, and both paths pass it to
 * addMark. addMark draws the mark into the full-size page file and saves the mark alone under a
 * name that holds page and coordinates, adding that path to listUploadFile. The upload button
 * parses those names into comma-separated query values and posts the files with
 * ImageUploadAsyncTask.
 */
package com.jalsaro.cordova.plugin.dayinqianming;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvozo.verify.GfpInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyPaintActivity extends Activity {
    ImageView ivBg;
    TextView tvPage;
    Button btnBig;
    Button btnSamll;
    Button btnUpload;
    int page;//当前第几页
    int pageCount;//总页数
    /**
     * Last download URL built by DownLoadBitmap, which appends the page number to GetPageUrl.
     */
    String pageUrl;
    String GetPageUrl;
    /**
     * MessageFormat pattern filled at upload with six arguments in order {0} page, {1} x list, {2}
     * y list, {3} width list, {4} height list and {5} the URI-encoded fingerprint feature.
     */
    String PostPageUrl;
    int defaultPageNo;
    /**
     * Full-size cache file of the current page. DownLoadBitmap reassigns it on every page change,
     * ImageAsyncTask writes it, and addMark overwrites it so that marks accumulate on that page.
     */
    File signFile;
    File cacheDir;
    /**
     * Reused for both the page file name and the mark file name, so it only holds whichever was
     * built last.
     */
    String fileName;
    /**
     * View coordinates of the last ACTION_DOWN on the page image. addMark uses them as the point
     * where the mark goes.
     */
    float cur_x, cur_y;

    TextView tvSignInfo = null;
    RadioGroup rgSignType = null;
    RadioButton rbMouse = null;
    RadioButton rbFingerprint = null;

    /**
     * Chooses what a long press does, opening the drawing dialog or reading the fingerprint
     * device. It also sets the mark width in addMark, 60 for handwriting and 40 for fingerprint.
     */
    Boolean isHandwriting = true;
    private Bitmap mSignBitmap;
    private String signPath;//SD卡图片上下文空间路径
    /**
     * Filled by handler message 180 and reset to empty after each upload URL is built, so every
     * upload sends at most one feature.
     */
    private String fingerprintFeature = "";//签章base64字符串
    public GfpInterface CGfpInterface;
    /**
     * Size of the first successfully downloaded page, recorded once while it is still 0. addMark
     * uses it both as the reload size and as the base of the view-to-page scale.
     */
    int srcOriWidth;
    int srcOriHeight;
    Bitmap src;
    Bitmap mark;
    Bitmap urlBitmap;
    /**
     * Last Bluetooth status delivered through handler message 161. onDestroy sets it to -1.
     */
    int intBTStatus;

    /**
     * Fixed when the activity is created, so all file names in one session share the same
     * timestamp prefix. This lets DownLoadBitmap find a page it cached earlier in the same
     * session.
     */
    Date currentDate;
    DisplayMetrics dm = new DisplayMetrics();

    /**
     * Width multiplier relative to the captured ImageView width. Each zoom button multiplies or
     * divides it by 1.2.
     */
    float zoom = 1;
    /**
     * Captured on the first zoom click rather than in onCreate, because the view has no measured
     * size until layout has run.
     */
    int imageViewWidth;
    int imageViewHeight;
    /**
     * Paths of the saved mark-only PNG files. Each file name encodes the page and the page
     * coordinates that upload parses back out.
     */
    List<String> listUploadFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Every page and mark file lives here, and the file names assume this directory.
        cacheDir = getExternalCacheDir();
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        setContentView(MResource.getIdByName(this, "layout", "mypaint"));
        // The page count, the two URL patterns and the start page all come from the launching
        // intent's extras.
        pageCount = bundle.getInt("BaoBiaoZongYeShu");
        GetPageUrl = bundle.getString("getUrl");
        PostPageUrl = bundle.getString("postUrl");
        page = defaultPageNo = bundle.getInt("defaultPageNo");
        currentDate = new Date();
        listUploadFile = new ArrayList<String>();

        try {
            ivBg = findViewById(MResource.getIdByName(this, "id", "ivPhoto"));
            tvPage = findViewById(MResource.getIdByName(this, "id", "tv_page" ));
            CGfpInterface = new GfpInterface(MyPaintActivity.this, fpHandler);

            // The download starts before the cache directory is cleared. ImageAsyncTask writes its
            // page file only in onPostExecute, which runs after onCreate returns, so the new file
            // is written after the clear.
            DownLoadBitmap(page);
            BitmapHelpers.DeleteFile(cacheDir.getPath());

            // The screen width in dm is later used to scale the first downloaded page.
            getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

            InitHandMouse();

            // The touch listener returns false, so the ImageView still receives the long click
            // that follows the press.
            ivBg.setOnTouchListener(touchListener);
            ivBg.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // In handwriting mode the dialog hands back the drawn bitmap and the mark
                    // bitmap, and the mark is composited at the position recorded by the touch
                    // listener.
                    if (isHandwriting) {
                        WritePadDialog writeTabletDialog = new WritePadDialog(
                                MyPaintActivity.this, new DialogListener() {
                            @Override
                            public void refreshActivity(Object object, Object markObject) {
                                mSignBitmap = (Bitmap) object;

                                mark = (Bitmap) markObject;

                                urlBitmap = addMark(mark);
                                ivBg.setImageBitmap(urlBitmap);
                            }
                        });
                        writeTabletDialog.show();
                    } else {

                        // In fingerprint mode this thread pauses two seconds before asking the
                        // device for an image. The image arrives later as handler message 179,
                        // which runs addMark.
                        tvSignInfo.setText("已经选定指纹位置，请将手指放在指纹仪上，2秒之后开始读取指纹");

                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            Toast.makeText(MyPaintActivity.this, "读取指纹时出现异常" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                        if (intBTStatus != GfpInterface.STATE_CONNECTED){
                            Toast.makeText(MyPaintActivity.this, "设备未连接，无法读取", Toast.LENGTH_SHORT).show();

                        }

                        tvSignInfo.setText("请将手指按在指纹仪上，等待");

                        CGfpInterface.fpiGetImage(10);
                    }
                    // Returning false reports the long click as not consumed.
                    return false;
                }
            });


            btnBig = findViewById(MResource.getIdByName(this, "id", "btn_Big"));
            btnSamll = findViewById(MResource.getIdByName(this, "id", "btn_Samll"));

            btnBig.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The view size is captured only once, so later zoom steps always scale from
                    // the same base size.
                    if (imageViewWidth == 0) {
                        imageViewWidth = ivBg.getWidth();
                        imageViewHeight = ivBg.getHeight();
                    }

                    // Starting from 1 the factor goes 1.2, 1.44, 1.728, 2.07, 2.49 and 2.99.
                    // Because 2.99 is still below 3, a seventh step to about 3.58 is allowed
                    // before this branch refuses.
                    if (zoom < 3) {
                        zoom *= 1.2f;
                        // resizeImage scales both axes by width alone, so the height here only
                        // matters when urlBitmap is null. For example, a 1080-wide view at zoom
                        // 1.2 asks for 1296 pixels wide, keeping the page's aspect ratio.
                        int width = (int) (imageViewWidth * zoom);
                        int height = (int) (imageViewHeight * zoom);
                        Bitmap thumBitmap = resizeImage(urlBitmap, width, height);
                        ivBg.setImageBitmap(thumBitmap);
                    } else {
                        Toast.makeText(MyPaintActivity.this, "已经达到最大", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            btnSamll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (imageViewWidth == 0) {
                        imageViewWidth = ivBg.getWidth();
                        imageViewHeight = ivBg.getHeight();
                    }

                    // From 1 a single step reaches about 0.83, after which the check fails. The
                    // smallest zoom is therefore one step below the base size.
                    if (zoom >= 1) {
                        zoom /= 1.2f;
                        int width = (int) (imageViewWidth * zoom);
                        int height = (int) (imageViewHeight * zoom);
                        Bitmap thumBitmap = resizeImage(urlBitmap, width, height);
                        ivBg.setImageBitmap(thumBitmap);
                    } else {
                        Toast.makeText(MyPaintActivity.this, "已经达到最小", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            Button btnPre = findViewById(MResource.getIdByName(this, "id", "btn_Pre"));
            Button btnNext = findViewById(MResource.getIdByName(this, "id", "btn_Next"));
            btnUpload = findViewById(MResource.getIdByName(this, "id", "btn_Upload"));

            btnPre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Pages are numbered from 1 to pageCount.
                    if (page - 1 >= 1) {
                        page -= 1;
                        tvPage.setText(page + "/" + pageCount);
                        // DownLoadBitmap returns the cached page at once. Otherwise it returns the
                        // unchanged urlBitmap, and ImageAsyncTask replaces urlBitmap when the
                        // download completes.
                        urlBitmap = DownLoadBitmap(page);
                    } else {
                        Toast.makeText(MyPaintActivity.this, "已经是第一页", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (page + 1 <= pageCount) {
                        page += 1;
                        tvPage.setText(page + "/" + pageCount);
                        urlBitmap = DownLoadBitmap(page);
                    } else {
                        Toast.makeText(MyPaintActivity.this, "已经是最后一页", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            btnUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(MyPaintActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("提示")
                            .setMessage("一旦保存签名将不能再修改，确认保存吗？")
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {

                                            // At least one mark must have been placed before
                                            // anything is sent.
                                            if (listUploadFile.size() == 0) {
                                                Toast.makeText(MyPaintActivity.this, "还没有签名，不能保存", Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                            String x = "";
                                            String y = "";
                                            String w = "";
                                            String h = "";
                                            for (int i = 0; i < listUploadFile.size(); i++) {
                                                // 文件名格式: 日期_sign_页码_x_y_.png
                                                String[] arr = listUploadFile.get(i).split("_");
                                                x += MessageFormat.format("{0},", arr[arr.length - 3]);
                                                y += MessageFormat.format("{0},", arr[arr.length - 2]);

                                                // inJustDecodeBounds reads only the stored width and
                                                // height into opt without decoding the pixels.
                                                BitmapFactory.Options opt = new BitmapFactory.Options();
                                                opt.inJustDecodeBounds = true;
                                                opt.inSampleSize = 1;
                                                BitmapFactory.decodeFile(listUploadFile.get(i), opt);

                                                // The real size is sent only when the stored width
                                                // is exactly 40. Any other width sends the fixed
                                                // pair 60 and 35.
                                                if (opt.outWidth == 40) {
                                                    w += opt.outWidth + ",";
                                                    h += opt.outHeight + ",";
                                                } else {
                                                    w += "60,";
                                                    h += "35,";
                                                }
                                            }

                                            // The list is non-empty here, so each string ends with
                                            // one trailing comma to drop, for example
                                            // "120.5,80.0," becomes "120.5,80.0".
                                            x = x.substring(0, x.length() - 1);
                                            y = y.substring(0, y.length() - 1);
                                            w = w.substring(0, w.length() - 1);
                                            h = h.substring(0, h.length() - 1);

                                            // The Base64 feature may hold '+', '/', '=' and line
                                            // breaks, so it is URI-encoded before going into the
                                            // URL.
                                            String postPageUrl = MessageFormat.format(PostPageUrl, page, x, y, w, h, Uri.encode(fingerprintFeature));
                                            // Clearing the feature means the next fingerprint
                                            // capture requests it again (message 179 checks for
                                            // empty) and the next upload does not resend it.
                                            fingerprintFeature = "";

                                            // The task gets its own array of the current paths.
                                            // The list itself is cleared only after a successful
                                            // upload.
                                            String[] myUploadFiles = new String[listUploadFile.size()];
                                            myUploadFiles = listUploadFile.toArray(myUploadFiles);
                                            new ImageUploadAsyncTask(myUploadFiles).execute(postPageUrl);
                                        }
                                    })
                            .setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                        }
                                    }).create().show();
                }
            });

        } catch (Exception ex) {
            // Any exception during setup ends the remaining wiring and shows only its message.
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onDestroy() {
        // The Bluetooth link is dropped only if the device reports it as connected, then the
        // device interface is shut down.
        if (CGfpInterface.sysCheckBTConnected())
            CGfpInterface.fpiDisconnectBT();

        intBTStatus = -1;

        CGfpInterface.sysExit();
        finish();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A back press releases the device through onDestroy before the activity finishes.
            onDestroy();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The device interface is told about every resume.
        CGfpInterface.sysOnResume();
    }

    /**
     * Maps the last press from view coordinates to original page pixels, draws the mark there on
     * the full-size cached page, saves a separate mark-only file for upload, and returns the page
     * scaled back to the view width. The inverse of the ImageView's image matrix turns the view
     * point into displayed-bitmap coordinates.
     */
    private Bitmap addMark(Bitmap mark) {
        Bitmap bitmap;
        int w = ivBg.getWidth();
        int h = ivBg.getHeight();
        float[] f = new float[2];
        Matrix matrix = ivBg.getImageMatrix();
        Matrix mm = new Matrix();
        matrix.invert(mm);
        mm.mapPoints(f, new float[]{cur_x, cur_y});

        float pointX = f[0];//原图上坐标
        float pointY = f[1];//原图上坐标

        // The page is reloaded from its cache file, so marks placed earlier on this page are
        // already in src and new marks add to them.
        src = BitmapHelpers.LoadAndResizeBitmap(signPath, srcOriWidth, srcOriHeight);

        // The view width is treated as the displayed page width. For example, with a 1080-pixel
        // view and a 2160-pixel original the proportion is 0.5, so displayed x 300 becomes page x
        // 600.
        float proportion = (float) w / (float) srcOriWidth;
        float realX = pointX / proportion;
        float realY = pointY / proportion;

        int markW = 0;
        if (isHandwriting == false) {
            markW = 40;
        } else {
            markW = 60;
        }
        // Only the width is fixed; the height follows the mark's aspect ratio, because resizeImage
        // ignores its third argument for a non-null bitmap.
        Bitmap thumBitmap = resizeImage(mark, markW, 60);

        // The mark's top-left corner is placed 30 pixels left of and above the pressed point.
        bitmap = addWatermark(src, thumBitmap, (int) realX - 30, (int) realY - 30);

        // Rewriting the page file keeps the mark on this page when the page is revisited in the
        // same session.
        if (signFile.exists())
            signFile.delete();

        createFile(bitmap, signFile);

        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sDateFormat.format(currentDate);
        // The coordinates are passed as strings so that MessageFormat writes them unchanged, for
        // example 600.0. The upload handler relies on that when it splits the name on underscores.
        fileName = MessageFormat.format("{0}_sign_{1}_{2}_{3}_.png", date, page, String.valueOf(realX), String.valueOf(realY));

        File file = new File(this.cacheDir.getPath(), fileName);
        // The mark-only file is scaled to a height of 192 with its width kept in proportion, for
        // example a 300x100 mark is stored as 576x192.
        createFile(resizeImage(mark, (int) ((float) mark.getWidth() / (float) mark.getHeight() * 192), 192), file);

        listUploadFile.add(file.getPath());

        return resizeImage(bitmap, w, h);
    }

    /**
     * Looks up the sign-info text and the radio group, then attaches the listener that switches
     * between handwriting and fingerprint mode.
     */
    private void InitHandMouse() {
        tvSignInfo = findViewById(MResource.getIdByName(this, "id",  "tvSignInfo"));
        rgSignType = findViewById(MResource.getIdByName(this, "id",  "rgSignType"));
        rbMouse = findViewById(MResource.getIdByName(this, "id",  "rbMouse"));
        rbFingerprint = findViewById(MResource.getIdByName(this, "id",  "rbFingerprint"));

        rgSignType.setOnCheckedChangeListener(new OnCheckedChangeListenerImp());
    }

    /**
     * Writes the bitmap as PNG. The quality value has no effect on PNG, which is lossless. A write
     * failure only shows a message and leaves the caller unaware.
     */
    private void createFile(Bitmap bitmap, File file) {
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Toast.makeText(MyPaintActivity.this, "文书图片写入手机内存失败，请检查存储写入权限！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The cache name is the session timestamp plus the page number, so each page is downloaded at
     * most once per session as long as its file stays. signFile is set before any download starts,
     * and ImageAsyncTask later writes to whatever signFile holds when it completes.
     */
    private Bitmap DownLoadBitmap(int pageNo) {
        tvPage.setText(pageNo + "/" + pageCount);
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sDateFormat.format(currentDate);
        fileName = date + "_" + pageNo + ".png";
        signFile = new File(cacheDir.getPath(), fileName);

        // On a cache hit the saved full-size page is shown as is, marks included, and signPath is
        // pointed at it for addMark.
        if (signFile.exists())
        {
            Bitmap bitmap = BitmapFactory.decodeFile(signFile.getPath());
            signPath = signFile.getPath();
            ivBg.setImageBitmap(bitmap);
            return bitmap;
        } else {
            pageUrl = MessageFormat.format("{0}{1}", GetPageUrl, pageNo);

            new ImageAsyncTask().execute(pageUrl);

            return urlBitmap;
        }
    }

    /**
     * Records only the press position and never consumes the event, so scrolling and long clicks
     * still reach the ImageView.
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                cur_x = motionEvent.getX();
                cur_y = motionEvent.getY();
            }
            return false;
        }
    };

    /**
     * Receives results from GfpInterface, keyed by msg.what. Several cases only read a value from
     * the message data and do nothing with it.
     */
    Handler fpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 178:
                    int intSetSN = msg.getData().getInt("FPISetDevSN");
                    break;
                case 177:
                    String strGetSN = msg.getData().getString("FPIGetDevSN");
                    break;
                case 176:
                    String strGetVer = msg.getData().getString("FPIGetDevVer");
                    Toast.makeText(MyPaintActivity.this, strGetVer, Toast.LENGTH_SHORT).show();
                    break;
                case 161:
                    // The status is stored before anything else so that the long-press and
                    // radio-group code can compare it with STATE_CONNECTED.
                    int btStatus = msg.getData().getInt("FPIBTStatus");
                    intBTStatus = btStatus;
                    // 3: 已连接, 2: 连接中, 1: 配对中, 0: 断开
                    if (btStatus == GfpInterface.STATE_CONNECTED) {
                        tvSignInfo.setText("蓝牙连接成功,请在屏幕上长按,选择指纹位置");
                        CustomProgressDialog.DismissDialog();
                    } else if (btStatus == 2) {
                        tvSignInfo.setText("蓝牙正在连接");
                    } else if (btStatus == 1) {
                        tvSignInfo.setText("蓝牙配对中");
                    } else if (btStatus == 0) {
                        tvSignInfo.setText("蓝牙连接断开");
                    }
                    break;
                case 179:
                    // The raw image bytes and their length arrive in obj and arg1. They are
                    // converted to a bitmap, binarised, and placed like a handwritten mark.
                    byte[] bmpData = (byte[]) msg.obj;
                    int imgLen = msg.arg1;

                    Toast.makeText(MyPaintActivity.this, "正在进行指纹处理", Toast.LENGTH_SHORT).show();

                    tvSignInfo.setText("正在进行指纹处理");

                    Bitmap bitmap = BitmapHelpers.bitmapShow(bmpData, imgLen, CGfpInterface);
                    mark = BitmapHelpers.gray2Binary(bitmap);
                    urlBitmap = addMark(mark);
                    ivBg.setImageBitmap(urlBitmap);

                    // The feature request is sent only when no feature is stored yet. Its answer
                    // arrives separately as message 180.
                    if (fingerprintFeature == "") {
                        CGfpInterface.fpiGetDevFTR(20);
                        tvSignInfo.setText("读取指纹特征");
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Log.e("MyPaintActivity Error", Log.getStackTraceString(e));
                        }
                    }

                    tvSignInfo.setText("指纹读取完毕,再次录入请重复之前步骤");
                    break;
                case 180:
                    byte[] templateFTR = (byte[]) msg.obj;
                    int ftrType = msg.arg1;
                    // 256: 读取成功
                    if (ftrType == 256) {
                        fingerprintFeature = Base64.encodeToString(templateFTR, Base64.DEFAULT);
                        tvSignInfo.setText("指纹读取完毕,再次录入请重复之前步骤");
                    } else {
                        Toast.makeText(MyPaintActivity.this, "get fingerprint feature failed", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 181:
                    // The template bytes are not kept; only a failure is reported.
                    byte[] templateMB = (byte[]) msg.obj;
                    int mbType = msg.arg1;
                    if (mbType != 256) {
                        Toast.makeText(MyPaintActivity.this, "get fingerprint templates failed", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 189:
                    int setNameStatus = msg.getData().getInt("FPISetBtName");
                    break;
                case 184:
                    int resSt = msg.getData().getInt("FPICheckFinger");
                    break;
                case 190:
                    int dev = msg.getData().getInt("FPISetSleepTime");
                    break;
                case 160:
                    int errCode = msg.getData().getInt("FPIGetError");
                    // Only negative error codes are shown to the user.
                    if (errCode < 0) {
                        Toast.makeText(MyPaintActivity.this, "蓝牙通信失败", Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Selecting rbMouse switches to fingerprint mode and starts the Bluetooth connection.
     * Selecting rbFingerprint switches back to handwriting.
     */
    private class OnCheckedChangeListenerImp implements
            RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            String msg = null;
            try {
                if (rbMouse.getId() == checkedId) {
                    MyPaintActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The progress dialog stays open until message 161 reports a
                            // connection, or until the status is already connected below.
                            CustomProgressDialog.ShowDialog(MyPaintActivity.this, "正在连接蓝牙指纹仪，请打开指纹仪等待", true, 0);
                        }
                    });

                    msg = "连接蓝牙设备";
                    isHandwriting = false;
                    tvSignInfo.setText("正在打开蓝牙");

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Toast.makeText(MyPaintActivity.this, "蓝牙连接过程中出现错误：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    // The open and connect calls are separated by fixed pauses on this thread
                    // before the stored status is checked.
                    CGfpInterface.fpiOpenBT();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Toast.makeText(MyPaintActivity.this, "蓝牙连接过程中出现错误：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    // intBTStatus holds only the last status already delivered through message
                    // 161, so a connection still in progress counts as not connected and triggers
                    // a connect call by device name.
                    if (intBTStatus != GfpInterface.STATE_CONNECTED) {
                        tvSignInfo.setText("正在连接蓝牙");
                        CGfpInterface.fpiConnectBT("zjwellcom");
                    } else {
                        msg = "蓝牙设备已连接";
                        CustomProgressDialog.DismissDialog();
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Toast.makeText(MyPaintActivity.this, "蓝牙连接过程中出现错误：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else if (rbFingerprint.getId() == checkedId) {
                    msg = "当前签名方式:手写";
                    isHandwriting = true;
                }

                // The last message set in either branch replaces the intermediate status texts.
                tvSignInfo.setText(msg);
            } catch (Exception ex) {
                Toast.makeText(MyPaintActivity.this, "蓝牙连接过程中出现错误：" + ex.getMessage(), Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * 图片合成
     */
    private Bitmap addWatermark(Bitmap src, Bitmap watermark,
                                int paddingLeft, int paddingTop) {
        // Returns src unchanged when either bitmap is null or when the mark is larger than the
        // page in either dimension, and returns null for a zero-sized page. Otherwise it copies
        // src into a new ARGB_8888 bitmap of the same size and draws the mark at the given offset.
        // Negative offsets are allowed; the part outside the page is clipped by the canvas. If
        // drawing throws, null is returned.
        if (src == null || watermark == null) {
            return src;
        }
        int width = src.getWidth();
        int height = src.getHeight();
        int wmWidth = watermark.getWidth();
        int wmHeight = watermark.getHeight();
        Bitmap bitmap = null;
        if (width == 0 || height == 0) {
            return null;
        }
        if (width < wmWidth || height < wmHeight) {
            //如果图片小于水印就返回 背景
            return src;
        }
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);//创建一个新的和SRC长度宽度一样的位图
        try {
            Canvas cv = new Canvas(bitmap);
            cv.drawBitmap(src, 0, 0, null);//在 0，0坐标开始画入src
            cv.drawBitmap(watermark, paddingLeft, paddingTop, null);//在src的指定位置画入水印
            cv.save();
            cv.restore();
        } catch (Exception e) {
            bitmap = null;
            e.getStackTrace();
        }
        return bitmap;
    }

    /**
     * 图片的缩放方法，按宽度等比例缩放
     *
     * @param bitmap ：源图片资源
     * @param newWidth ：缩放后宽度
     * @param newHeight ：源图片为空时使用的高度
     */
    public static Bitmap resizeImage(Bitmap bitmap, int newWidth, int newHeight) {
        //获取这个图片的宽和高
        int width;
        int height;
        // With a null bitmap the requested size is used as the source size, so the scale factor is
        // 1.
        if(bitmap !=null){
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }else{
            width = newWidth;
            height = newHeight;
        }

        //创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        //计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        //设置缩放比例
        matrix.postScale(scaleWidth, scaleWidth);
        //建立新的bitmap，其内容是对原bitmap的缩放后的图
        Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, width, height,
                matrix, true);
        return newbmp;
    }

    /**
     * Downloads one page on a background thread and shows it when done. A failed download ends the
     * activity with result -12.
     */
    private class ImageAsyncTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            CustomProgressDialog.ShowDialog(MyPaintActivity.this, "正在下载文书,请等待", false, 0);
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            if (isCancelled()) {
                return null;
            }

            // HttpHelper.getBitmap returns the decoded page, or null on failure, which
            // onPostExecute treats as the failure case.
            HttpHelper httpHelper = new HttpHelper();
            return httpHelper.getBitmap(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                return;
            }

            super.onPostExecute(bitmap);

            urlBitmap = bitmap;

            if (urlBitmap != null) {
                // The page is saved at its downloaded full size before any scaling, so addMark can
                // reload full resolution.
                signPath = signFile.getPath();
                createFile(urlBitmap, signFile);
                ivBg.setImageBitmap(urlBitmap);
                CustomProgressDialog.DismissDialog();
                // Only the first successful page records the original size and is scaled to the
                // screen width. Later pages keep that first size for addMark.
                if (srcOriWidth == 0) {
                    srcOriWidth = urlBitmap.getWidth();
                    srcOriHeight = urlBitmap.getHeight();

                    urlBitmap = resizeImage(urlBitmap,dm.widthPixels,dm.heightPixels);

                    ivBg.setImageBitmap(urlBitmap);
                }
            } else {
                CustomProgressDialog.DismissDialog();
                setResult(-12);
                MyPaintActivity.this.finish();
            }
        }
    }

    /**
     * Posts the mark files to the built URL on a background thread and reports success or failure.
     */
    private class ImageUploadAsyncTask extends AsyncTask<String, Void, String> {
        String[] myUploadFiles;
        public ImageUploadAsyncTask(String[] uploadFiles)
        {
            this.myUploadFiles = uploadFiles;
        }

        @Override
        protected void onPreExecute() {
            CustomProgressDialog.ShowDialog(MyPaintActivity.this, "正在上传,请等待", false, 0);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            FormHelper httpHelper = new FormHelper();
            // FormHelper.uploadFile returns the server's response text, which onPostExecute
            // checks.
            return httpHelper.uploadFile(params[0], myUploadFiles);
        }

        @Override
        protected void onPostExecute(String result) {
            // Success is detected by the literal text "Success":true anywhere in the response. It
            // clears the marks, returns RESULT_OK and closes the activity.
            if (result.indexOf("\"Success\":true") != -1) {
                listUploadFile.clear();
                Toast.makeText(MyPaintActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                MyPaintActivity.this.finish();
            } else {
                Toast.makeText(MyPaintActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                // On failure the activity stays open with result -11 and listUploadFile kept, so
                // pressing upload again resends the same files. fingerprintFeature was already
                // cleared when the URL was built.
                setResult(-11);
            }
            CustomProgressDialog.DismissDialog();
            super.onPostExecute(result);
        }

    }

}

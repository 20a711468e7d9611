/*
 * Shows the attachments passed in through the launching intent, lets the user add files by camera
 * or file picker, and returns the updated set as the activity result. onCreate splits the intent
 * extras into fileNameList, the rows given to the list adapter, and fileInfoList, every entry
 * keyed by string as an ArrayList of name, location, flag and, for files added here, the name
 * returned by getUploadFileNameAsync and the source type. Each added file first asks MServerDAO
 * for that name, then is either uploaded in 64 KB chunks on a worker thread or, in offline mode,
 * queued in uploadFiles. Tapping a row downloads a server file to the cache or opens a local one.
 * Results from worker threads reach the UI through Handlers created on the main thread.
 */
package com.quasaren.mclient.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rentaza.mclient.activity.adapter.MClientMultiAttachViewAdapter;
import com.rentaza.mclient.common.MClientFunction;
import com.rentaza.mclient.common.MClientProgressDialog;
import com.rentaza.mclient.common.MemoryStatus;
import com.rentaza.mclient.common.UICreator;
import com.rentaza.mclient.common.Unique;
import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;
import com.rentaza.mclient.dao.MServerDAO;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ActivityMultiAttachView extends ActivityBase
{
    /**
     * Target folder for camera photos under external storage; it is created with mkdirs right
     * before each capture because the path may not exist yet.
     */
    private static final File PHOTO_DIR = new File(
            Environment.getExternalStorageDirectory() + "/DCIM/.Camera");
    /**
     * Request code for the camera intent; onActivityResult uses it to read the photo name and path
     * from the fields set by getTakePickIntent instead of from the result data.
     */
    public static final int SYSTEM_PHOTO = 888;

    private HashMap field;

    private ListView listView;
    /**
     * Rows shown in the list, each a {name, location} pair; filled with intent entries flagged
     * normal or add, then with files added in this session.
     */
    private List<String[]> fileNameList = null;
    /**
     * Every attachment entry, including flags that are not shown as rows. Intent entries keep
     * their original extra key; entries added here use the map size at that moment as key.
     */
    private HashMap<String, ArrayList<String>> fileInfoList = null;

    /**
     * Source tag passed on to download and preview calls.
     */
    private String dataFrom = "";
    /**
     * "0" means editable: only then does the title get a confirm button and do the menu actions
     * respond.
     */
    private String isRead = "0";
    /**
     * Name and path of the photo being taken, set by getTakePickIntent and read back when the
     * camera returns; a newer capture overwrites them.
     */
    private String fileName;
    private String fileLocation;
    //待后台上传的文件信息
    private HashMap<String, Object> uploadFiles = new HashMap<String, Object>();
    /**
     * When true, added files are queued in uploadFiles rather than uploaded while this screen is
     * open.
     */
    private boolean isOfflineSubmit = false;


    private boolean isPreviewFromServer = true;

    /**
     * State codes for entries in uploadFiles; a queued file starts at UPLOAD_WAIT with progress 0.
     */
    public static final int UPLOAD_SUCCES = 101;
    public static final int UPLOAD_FAILED = 102;
    public static final int UPLOAD_WAIT = 103;
    public static final int UPLOADING = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Any failure while reading extras or building the view ends in the catch below, which
        // shows the message and closes the activity when the dialog is dismissed.
        try
        {
            super.onCreate(savedInstanceState);
            // Must run before setContentView further down; Android throws if a window feature is
            // requested after content is set.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏title

            fileNameList = new ArrayList<String[]>();
            fileInfoList = new HashMap<String, ArrayList<String>>();
            //获取intent中的数据
            Bundle bundle = this.getIntent().getExtras();
            // getExtras returns null when the intent has no extras, so keySet then throws into the
            // catch. Keys are visited in no particular order.
            Iterator<String> it = bundle.keySet().iterator();
            while(it.hasNext())
            {
                String key = it.next();
                if(key.equals("dataFrom"))
                {
                    dataFrom = (String)bundle.get(key);
                }
                else if(key.equals("isRead"))
                {
                    isRead = (String)bundle.get(key);
                }
                else if(key.equals("isOfflineSubmit"))
                {
                    // Read with getBoolean, so a value of another type gives false.
                    isOfflineSubmit = bundle.getBoolean("isOfflineSubmit");
                }
                else if(key.equals("field"))
                {
                    field = (HashMap)bundle.get("field");
                }
                else
                {
                    // Any key other than the four named ones must carry an ArrayList of at least
                    // three strings: name, location, flag. A wrong type or a shorter list throws,
                    // and the activity shows the error and closes.
                    ArrayList<String> fileInfo = (ArrayList)bundle.get(key);
                    String fileName = fileInfo.get(0);
                    String location = fileInfo.get(1);
                    String flag = fileInfo.get(2);
                    String[] fileNameLocation = new String[2];
                    // Only normal entries, which are on the server, and add entries, which are
                    // local files, become visible rows; other flags are still kept in fileInfoList
                    // and returned on confirm.
                    if(flag.equals("normal") || flag.equals("add"))
                    {
                        fileNameLocation[0] = fileName;
                        fileNameLocation[1] = location;
                        fileNameList.add(fileNameLocation);
                    }

                    // Stored under the original extra key so the confirm button can return it
                    // under the same key.
                    fileInfoList.put(key, fileInfo);
                }
            }

            //ListView OnItemClickListener
            AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    MClientFunction.notifyClicked(ActivityMultiAttachView.this);
                    // Rows are the String[]{name, location} pairs held in fileNameList.
                    String[] fileNameLocation = (String[])parent.getItemAtPosition(position);

                    // Rows with an empty name or location are ignored. The action type passed is
                    // always "download"; openAttatchFile then uses the entry's flag to decide
                    // whether anything is fetched.
                    if(!fileNameLocation[0].equals("") && !fileNameLocation[1].equals(""))
                    {
                        openAttatchFile("download", dataFrom,
                                fileNameLocation[0],
                                fileNameLocation[1]);
                    }
                }
            };
            //create ListView
            listView = UICreator.createListView(this, new MClientMultiAttachViewAdapter(this, fileNameList), itemClickListener);
            //进行界面组装
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The inflated title bar sits above the list; setTitleView below fills in its text and
            // button.
            RelativeLayout titleView = (RelativeLayout)inflater.inflate(R.layout.title, null);
            // Full width, height sized to the title content.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.addView(titleView, layoutParams);
            layout.addView(listView);
            this.setContentView(layout);

            //确定按钮监听器
            View.OnClickListener onClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    MClientFunction.notifyClicked(ActivityMultiAttachView.this);
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // Returns the entries under keys "0" to size-1 as separate string lists. For
                    // example, intent keys "0" and "1" plus one added file (key "2") return keys
                    // 0, 1 and 2. A key outside that range is not returned this way, and a key in
                    // the range that is absent stores null.
                    for(int i = 0; i < fileInfoList.size(); i++)
                    {
                        bundle.putStringArrayList(String.valueOf(i), fileInfoList.get(String.valueOf(i)));
                    }
                    // The full map and the pending uploads also go back as serializable extras, so
                    // entries under any key remain available to the caller.
                    bundle.putSerializable("fileInfoList", fileInfoList);
                    bundle.putSerializable("uploadFiles",uploadFiles);
                    intent.putExtras(bundle);
                    // The caller receives RESULT_OK only through this button; leaving any other
                    // way sets no result here.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            };

            //设置title
            if(isRead.equals("0"))
            {
                // Editable mode gets a confirm button wired to the listener above; read-only mode
                // gets a title with no button.
                UICreator.setTitleView(this, "文件管理", true, "确定", onClickListener);
            }
            else
            {
                UICreator.setTitleView(this, "文件管理", true, null, null);
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
            // On a setup failure the message is shown and closing the dialog finishes the
            // activity, since the screen may be half built.
            new AlertDialog.Builder(ActivityMultiAttachView.this)
                    .setTitle("错误信息")
                    .setMessage(e.toString())
                    .setNeutralButton("关闭", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dlg, int which)
                        {
                            finish();
                        }
                    }).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Item ids 0 and 1 are matched by the switch in onOptionsItemSelected. Both items are
        // added in either mode.
        menu.add(Menu.NONE, 0, 0, "拍照上传").setIcon(
                android.R.drawable.ic_menu_camera);

        menu.add(Menu.NONE, 1, 1, "从文件库添加").setIcon(
                android.R.drawable.ic_menu_add);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        MClientFunction.notifyClicked(this);
        // In read-only mode both items do nothing beyond the click notification.
        if(isRead.equals("0"))
        {
            switch (item.getItemId())
            {
                case 0: // 打开系统相机
                    // The camera writes into PHOTO_DIR on external storage; without it only a
                    // toast is shown and no capture starts.
                    if (!MemoryStatus.externalMemoryAvailable())
                    {
                        Toast.makeText(ActivityMultiAttachView.this, "当前SK不可用",
                                Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // The return value is ignored; an existing folder is left as it is.
                        PHOTO_DIR.mkdirs();// 创建照片的存储目录
                        // Builds the capture intent and records the planned file name and path
                        // before launch, because the result must know them.
                        Intent intent = getTakePickIntent(new File(
                                PHOTO_DIR, getPhotoFileName()));
                        startActivityForResult(intent, SYSTEM_PHOTO);
                    }
                    break;
                case 1:
                    // File picker started with request code 0x01; onActivityResult reads fileName
                    // and fileLocation extras from its result.
                    Intent intent = new Intent(ActivityMultiAttachView.this, ActivityFileChoice.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("fieldType", "Y");
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 0x01);
                    break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /** 生成拍照Intent，并记录照片文件名称和路径 */
    public Intent getTakePickIntent(File f)
    {
        // With EXTRA_OUTPUT the camera writes the full image to f instead of returning it in the
        // result intent.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        // Kept in fields so onActivityResult can read them back through getFileName and
        // getFileLocation.
        setFileName(f.getName());
        setFileLocation(f.getPath());
        Log.d("f-path", Uri.fromFile(f).getEncodedPath());
        return intent;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileLocation() {
        return fileLocation;
    }

    public void setFileLocation(String fileLocation) {
        this.fileLocation = fileLocation;
    }

    /** 用当前时间给取得的图片命名 */
    private String getPhotoFileName()
    {
        Date date = new Date(System.currentTimeMillis());
        // Name is "snap" plus the current milliseconds and ".jpg"; for example, 123456 ms gives
        // snap123456.jpg.
        return "snap"+System.currentTimeMillis() + ".jpg";
    }

    //拍照或选择文件完成
    @Override
    @SuppressWarnings("unchecked")
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Covers only the synchronous part; failures on the upload or download threads are
        // reported through their listeners instead.
        try
        {
            switch(requestCode)
            {
                // Camera (888) and file choice (0 or 0x01) share one path; they differ only in
                // where the name and path come from and in the source type stored.
                case SYSTEM_PHOTO:
                case 0:
                case 0x01:
                {
                    if(resultCode == RESULT_OK)
                    {
                        // 得到图片的路径
                        Bundle bundle = (data != null) ? data.getExtras() : null;
                        // For picker results data must be non-null; otherwise bundle is null,
                        // getString throws, and the catch shows the error and finishes the
                        // activity.
                        String fileName = (requestCode == SYSTEM_PHOTO) ? getFileName() : bundle.getString("fileName");
                        final String fileLocationPath = (requestCode == SYSTEM_PHOTO) ? getFileLocation() : bundle.getString("fileLocation");
                        final String[] fileNameLocation = new String[2];
                        fileNameLocation[0] = fileName;
                        fileNameLocation[1] = fileLocationPath;
                        // Used by the upload thread for both the total size and the chunk content.
                        File file = new File(fileLocationPath);
                        // Filled once by the file-name listener below with the name returned by
                        // the server; every read of tempLocation.get(0) happens after that add.
                        final List<String> tempLocation = new ArrayList<String>();

                        // Dialog text differs by mode, but both stay up until the handler or an
                        // error dismisses them.
                        if(isOfflineSubmit)
                        {
                            MClientProgressDialog.show(ActivityMultiAttachView.this, "文件转入后台上传", false, null);
                        }
                        else
                        {
                            MClientProgressDialog.show(ActivityMultiAttachView.this, "文件上传中", false, null);
                        }
                        // 上传结果处理
                        final Handler handler = new Handler()
                        {
                            @Override
                            public void handleMessage(Message msg)
                            {
                                super.handleMessage(msg);
                                switch(msg.what)
                                {
                                    // Success for both modes, after the chunked upload finished or
                                    // after the file was queued offline. Adds a visible row and a
                                    // fileInfoList entry.
                                    case 0:
                                        MClientProgressDialog.dismiss();
                                        if(!isOfflineSubmit)
                                        {
                                            Toast.makeText(ActivityMultiAttachView.this, "上传成功", Toast.LENGTH_SHORT).show();
                                        }
                                        //添加新的信息
                                        fileNameList.add(fileNameLocation);
                                        MClientMultiAttachViewAdapter mmad = (MClientMultiAttachViewAdapter)listView.getAdapter();
                                        // fileNameList is the list given to the adapter, so
                                        // notifying it makes the new row appear.
                                        mmad.notifyDataSetChanged();
                                        //组装fileInfoList
                                        String tempFileLocation = tempLocation.get(0);
                                        // Entry layout: name, local path, flag "add", server name,
                                        // then the source type camera or fileChoice.
                                        ArrayList<String> addFileInfo = new ArrayList<String>();
                                        addFileInfo.add(fileName);
                                        addFileInfo.add(fileLocationPath);
                                        addFileInfo.add("add");
                                        addFileInfo.add(tempFileLocation);
                                        if(requestCode == SYSTEM_PHOTO)
                                            addFileInfo.add("camera");//类型
                                        else
                                            addFileInfo.add("fileChoice");
                                        // Key is the current size, so with keys "0" to "2" present
                                        // the new entry gets "3", which is within the range the
                                        // confirm button returns.
                                        fileInfoList.put(String.valueOf(fileInfoList.size()), addFileInfo);
                                        break;
                                    // Failure: only an error dialog; the list and fileInfoList
                                    // stay unchanged.
                                    case 1:
                                        MClientProgressDialog.dismiss();
                                        new AlertDialog.Builder(ActivityMultiAttachView.this).setTitle(R.string.alert_info)
                                                .setMessage((String) msg.obj).setNeutralButton("关闭",
                                                new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dlg, int which)
                                                    {
                                                    }
                                                }).show();

                                        break;
                                }
                            }
                        };

                        // Bridges upload results from the worker thread to the handler: success
                        // posts what 0, errors post what 1 with the server message.
                        final DAOAsyncListener listener = new DAOAsyncListener()
                        {
                            @Override
                            public void onSuccess(DAOReturnObject returnObject)
                            {
                                handler.sendEmptyMessage(0);
                            }

                            @Override
                            public void onError(DAOReturnObject returnObject)
                            {
                                Message msgError = new Message();
                                msgError.what = 1;
                                msgError.obj = returnObject.getReturnMessage();
                                handler.sendMessage(msgError);
                            }

                            @Override
                            public void setProgressMessage(String message)
                            {
                                MClientProgressDialog.setMessage(message);
                            }
                        };
                        // Sends the file in fixed-size slices, passing the server name, start
                        // offset and slice length to uploadFileAsync.
                        final Thread uploadThread = new Thread()
                        {
                            // 64 KB, that is 65536 bytes per call.
                            final long PER_UPLOAD_BYTES = 1024*64;

                            public void run()
                            {
                                try
                                {
                                    long fSize = file.length();
                                    long pos = 0l;

                                    while(true)
                                    {
                                        // The slice that would pass the end is the last one. For
                                        // fSize 150000 the calls cover offsets 0 and 65536 with
                                        // 65536 bytes each, then offset 131072 with 18928 bytes.
                                        // For fSize 131072 the last call has length 0, and an
                                        // empty file gives one call of length 0.
                                        if(pos+PER_UPLOAD_BYTES > fSize)
                                        {
                                            MServerDAO.getInstance().uploadFileAsync("upload", tempLocation.get(0), pos, file, fSize-pos, 0, listener);
                                            // Success is reported as soon as the last call
                                            // returns, and the loop ends.
                                            listener.onSuccess(new DAOReturnObject(0, ""));
                                            break;
                                        }
                                        else
                                        {
                                            MServerDAO.getInstance().uploadFileAsync("upload", tempLocation.get(0), pos, file, PER_UPLOAD_BYTES, 0, listener);
                                            pos += PER_UPLOAD_BYTES;
                                        }
                                    }
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                    // This one message is shown exactly as thrown; any other
                                    // exception is replaced by a generic upload-failed text.
                                    if("不能对系统文件进行操作！".equals(e.getMessage()))
                                    {
                                        listener.onError(new DAOReturnObject(1, e.getMessage()));
                                    }
                                    else
                                    {
                                        listener.onError(new DAOReturnObject(1, "上传文件失败！"));
                                    }
                                }

                            }
                        };
                        // First step for every added file. getUploadFileNameAsync at the end of
                        // this block calls it, and its result decides whether to upload now or to
                        // queue.
                        final DAOAsyncListener uploadFileNameListener = new DAOAsyncListener()
                        {
                            @Override
                            public void onSuccess(DAOReturnObject returnObject)
                            {
                                // The returned object's string form becomes the server name, read
                                // by both the upload thread and the queued entry.
                                tempLocation.add(returnObject.getReturnObject().toString());
                                // Offline mode queues the file and reports success at once,
                                // without sending any bytes.
                                if(isOfflineSubmit)
                                {
                                    //放置於上传list
                                    HashMap<String,Object> uploadFile = new HashMap<String,Object>();
                                    uploadFile.put("fileName",fileName);
                                    uploadFile.put("lcn", tempLocation.get(0));
                                    uploadFile.put("fileNamePath",fileLocationPath);
                                    uploadFile.put("state", UPLOAD_WAIT);
                                    uploadFile.put("progress", 0);
                                    uploadFile.put("id", Unique.getUniqueValue());
                                    // Keyed by local path, so adding the same file again replaces
                                    // the earlier queued entry.
                                    uploadFiles.put(fileLocationPath,uploadFile);
                                    handler.sendEmptyMessage(0);
                                }
                                else
                                {
                                    // Online mode starts the chunked upload only now, because it
                                    // reads tempLocation.get(0), which is empty before this point.
                                    uploadThread.start();
                                }
                            }

                            @Override
                            public void onError(DAOReturnObject returnObject)
                            {
                                // Name request failed: the dialog closes, an error is shown, and
                                // nothing is added.
                                MClientProgressDialog.dismiss();
                                new AlertDialog.Builder(ActivityMultiAttachView.this).setTitle(R.string.alert_info)
                                        .setMessage(returnObject.getReturnMessage()).setNeutralButton("关闭",
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dlg, int which)
                                            {
                                            }
                                        }).show();
                            }

                            @Override
                            public void setProgressMessage(String message)
                            {
                                MClientProgressDialog.setMessage(message);
                            }
                        };

                        // Starts the chain: server name, then upload or queue, then the handler
                        // updates the list.
                        MServerDAO.getInstance().getUploadFileNameAsync(uploadFileNameListener);
                    }
                    break;
                }
                case 2:
                {
                    if(resultCode == RESULT_OK)
                    {
                        // Save result: data must be non-null here, or getExtras throws into the
                        // catch below.
                        Bundle bundle = data.getExtras();
                        final String downloadFlag = bundle.getString("downloadFlag");
                        final String dataFrom = bundle.getString("dataFrom");
                        final String fileName = bundle.getString("fileName");
                        final String location = bundle.getString("location");
                        final String saveLocation = bundle.getString("saveLocation");
                        // The returned downloadFlag is passed as the action type, and these local
                        // names shadow the dataFrom field for this call.
                        saveAttatchFile(downloadFlag, dataFrom, fileName, location, saveLocation);
                    }
                    break;
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            new AlertDialog.Builder(ActivityMultiAttachView.this).setTitle(R.string.alert_info)
                    .setMessage(e.toString()).setNeutralButton("关闭",
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dlg, int which)
                        {
                            finish();
                        }
                    }).show();
        }
    }

    //预览附件文件
    private void previewAttatchFile(final String dataFrom,
                                    final String fileName,
                                    final String filePath)
    {
        // Logs the source, name and path of each preview request.
        Log.i("ActivityMultiAttach", "dataFrom:" + dataFrom + ";fileName:"
                + fileName + ";filePath:" + filePath);
        // Archives open a listing screen rather than a viewer.
        if (fileName.endsWith("rar") || fileName.endsWith("zip"))
        {
            Intent intent = new Intent(
                    ActivityMultiAttachView.this,
                    ActivityRarAttachList.class);
            Bundle bundle = new Bundle();
            bundle.putString("dataFrom", dataFrom);
            bundle.putString("fileName", fileName);
            bundle.putString("fileLocation", filePath);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        else if (fileName.endsWith("doc") || fileName.endsWith("docx")
                || fileName.endsWith("xls") || fileName.endsWith("xlsx")
                || fileName.endsWith("ppt") || fileName.endsWith("pptx")
                || fileName.endsWith("txt") || fileName.endsWith("wps")
                || fileName.endsWith("dps") || fileName.endsWith("et")
                || fileName.endsWith("pdf"))
        {
            // Office, text and PDF files go to ActivityImage with tag "file". Suffixes are
            // compared case-sensitively and without a dot, so "A.PDF" reaches the
            // unsupported-format dialog.
            Intent intent = new Intent();
            intent.setClass(ActivityMultiAttachView.this,
                    ActivityImage.class);
            Bundle bundle = new Bundle();
            bundle.putString("tag", "file");
            bundle.putString("dataFrom", dataFrom);
            bundle.putString("fileName", fileName);
            bundle.putString("fileLocation", filePath);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        else
        {
            // Any other suffix shows a format notice and opens nothing.
            new AlertDialog.Builder(this).setTitle("提示信息")
                    .setMessage("不支持的格式")
                    .setNegativeButton("关闭", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,
                                            int which)
                        {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    // 打开附件文件
    private void openAttatchFile(final String actionType, final String dataFrom,
                                 final String fileName, final String location)
    {
        // The progress dialog is shown first, and each branch below that ends locally dismisses
        // it.
        MClientProgressDialog.show(ActivityMultiAttachView.this, "数据初始化", false, null);
        // Archives need no download; their listing screen receives the server location directly.
        if (fileName.endsWith("rar") || fileName.endsWith("zip"))
        {

            MClientProgressDialog.dismiss();
            Intent intent = new Intent(ActivityMultiAttachView.this,
                    ActivityRarAttachList.class);
            Bundle bundle = new Bundle();
            bundle.putString("dataFrom", dataFrom);
            bundle.putString("fileName", fileName);
            bundle.putString("fileLocation", location);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        else
        {
            // Created on the main thread, so the dialog and startActivity calls in handleMessage
            // run there even though the download reports from a worker.
            final Handler handler = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    super.handleMessage(msg);
                    switch (msg.what)
                    {
                        // Opens the cached copy with ACTION_VIEW and a MIME type taken from the
                        // file.
                        case 0:
                            MClientProgressDialog.dismiss();
                            // 打开附件
                            File tempFile = (File) msg.obj;
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(tempFile),
                                    MClientFunction.getMIMEType(tempFile));
                            startActivity(intent);
                            break;
                        case 1:
                            MClientProgressDialog.dismiss();
                            new AlertDialog.Builder(ActivityMultiAttachView.this)
                                    .setTitle(R.string.alert_info)
                                    .setMessage((String) msg.obj).setNeutralButton(
                                    "关闭", new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dlg,
                                                            int which)
                                        {
                                        }
                                    }).show();
                            break;
                    }
                }
            };

            final DAOAsyncListener listener = new DAOAsyncListener()
            {
                @Override
                public void onSuccess(DAOReturnObject returnObject)
                {
                    Message msgSuccess = new Message();
                    try
                    {
                        // The path is built from the same cache folder passed to downloadFileAsync
                        // below plus the file name.
                        File tempFile = new File(getCacheDir(), fileName);
                        msgSuccess.what = 0;
                        msgSuccess.obj = tempFile;
                        handler.sendMessage(msgSuccess);
                    }
                    catch (Exception e)
                    {
                        msgSuccess.what = 1;
                        msgSuccess.obj = e.toString();
                        handler.sendMessage(msgSuccess);
                    }
                }

                @Override
                public void onError(DAOReturnObject returnObject)
                {
                    Message msgError = new Message();
                    msgError.what = 1;
                    msgError.obj = returnObject.getReturnMessage();
                    handler.sendMessage(msgError);
                }

                @Override
                public void setProgressMessage(String message)
                {
                    MClientProgressDialog.setMessage(message);
                }
            };

            //遍历集合查找文件地址
            Iterator<String> it = fileInfoList.keySet().iterator();
            // Finds the entry whose name and location both match the clicked row. A match flagged
            // normal or add does not end the loop, so scanning goes on to the last key.
            while(true)
            {
                if(it.hasNext())
                {
                    String key = it.next();
                    ArrayList<String> fileInfo = fileInfoList.get(key);
                    if(fileInfo.get(0).equals(fileName) && fileInfo.get(1).equals(location))
                    {
                        // Server file: download into the app cache on a worker thread, then open
                        // it.
                        if(fileInfo.get(2).equals("normal"))
                        {
                            new Thread()
                            {
                                public void run()
                                {
                                    try
                                    {
                                        MServerDAO.getInstance().downloadFileAsync(
                                                actionType, dataFrom, location,
                                                fileName, getCacheDir().toString(), "", listener);

                                        // Success is posted right after downloadFileAsync returns;
                                        // a thrown exception is posted as an error instead.
                                        listener.onSuccess(new DAOReturnObject(
                                                0, ""));
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                        listener.onError(new DAOReturnObject(
                                                1, e.getMessage()));
                                    }
                                }
                            }.start();
                        }
                        else if(fileInfo.get(2).equals("add"))
                        {
                            // Local file added in this session: opened directly from its path with
                            // no download.
                            MClientProgressDialog.dismiss();
                            //选择附件时直接打开本地文件
                            File tempFile = new File(location);
                            // 打开附件
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(tempFile),
                                    MClientFunction.getMIMEType(tempFile));
                            startActivity(intent);
                        }
                        else
                        {
                            // Any other flag on the matched entry stops the scan without opening.
                            break;
                        }
                    }
                }
                else
                {
                    // All keys checked.
                    break;
                }
            }
        }
    }

    // 保存附件文件
    private void saveAttatchFile(final String actionType,
                                 final String dataFrom, final String fileName, final String location,
                                 final String saveLocation)
    {
        // The dialog stays up until the handler or a non-normal match dismisses it.
        MClientProgressDialog.show(ActivityMultiAttachView.this, "文件下载中", false, null);
        final Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                switch (msg.what)
                {
                    // Download finished: asks whether to open the saved file now.
                    case 0:
                        MClientProgressDialog.dismiss();
                        final File tempFile = (File) msg.obj;

                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                ActivityMultiAttachView.this);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.setTitle("下载成功");
                        builder.setMessage("是否打开文件？");
                        builder.setPositiveButton("确定",
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which)
                                    {
                                        // 打开附件
                                        Intent intent = new Intent();
                                        // Opens the saved file with ACTION_VIEW and a MIME type
                                        // taken from the file.
                                        intent.setAction(android.content.Intent.ACTION_VIEW);
                                        intent.setDataAndType(Uri.fromFile(tempFile),
                                                MClientFunction.getMIMEType(tempFile));
                                        startActivity(intent);
                                    }
                                });
                        // The back choice leaves the file saved and does nothing else.
                        builder.setNegativeButton("返回",
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which)
                                    {
                                    }
                                });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                        break;
                    // Shows the error text from the listener or from the exception.
                    case 1:
                        MClientProgressDialog.dismiss();
                        new AlertDialog.Builder(ActivityMultiAttachView.this)
                                .setTitle(R.string.alert_info)
                                .setMessage((String) msg.obj).setNeutralButton(
                                "关闭", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dlg,
                                                        int which)
                                    {
                                    }
                                }).show();
                        break;
                }
            }
        };

        final DAOAsyncListener listener = new DAOAsyncListener()
        {
            @Override
            public void onSuccess(DAOReturnObject returnObject)
            {
                Message msgSuccess = new Message();
                try
                {
                    // Built from saveLocation and the file name, the same folder passed to
                    // downloadFileAsync below.
                    File tempFile = new File(saveLocation, fileName);
                    msgSuccess.what = 0;
                    msgSuccess.obj = tempFile;
                    handler.sendMessage(msgSuccess);
                }
                catch (Exception e)
                {
                    msgSuccess.what = 1;
                    msgSuccess.obj = e.toString();
                    handler.sendMessage(msgSuccess);
                }
            }

            @Override
            public void onError(DAOReturnObject returnObject)
            {
                Message msgError = new Message();
                msgError.what = 1;
                msgError.obj = returnObject.getReturnMessage();
                handler.sendMessage(msgError);
            }

            @Override
            public void setProgressMessage(String message)
            {
                MClientProgressDialog.setMessage(message);
            }
        };

        //遍历集合查找对应的文件
        Iterator<String> it = fileInfoList.keySet().iterator();
        // Finds the entry matching both name and location, as openAttatchFile does.
        while(true)
        {
            if(it.hasNext())
            {
                String key = it.next();
                ArrayList<String> fileInfo = fileInfoList.get(key);
                if(fileInfo.get(0).equals(fileName) && fileInfo.get(1).equals(location))
                {
                    // Only server files flagged normal are downloaded to saveLocation.
                    if(fileInfo.get(2).equals("normal"))
                    {
                        new Thread()
                        {
                            public void run()
                            {
                                try
                                {
                                    MServerDAO.getInstance().downloadFileAsync(
                                            actionType, dataFrom, location,
                                            fileName, saveLocation, "", listener);

                                    // Success is posted right after downloadFileAsync returns; a
                                    // thrown exception is posted as an error instead.
                                    listener.onSuccess(new DAOReturnObject(
                                            0, ""));
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                    listener.onError(new DAOReturnObject(
                                            1, e.getMessage()));
                                }
                            }
                        }.start();
                    }
                    else
                    {
                        // Any other flag on the matched entry closes the dialog and stops; local
                        // files are not copied.
                        MClientProgressDialog.dismiss();
                        break;
                    }
                }
            }
            else
            {
                // All keys checked.
                break;
            }
        }
    }
}

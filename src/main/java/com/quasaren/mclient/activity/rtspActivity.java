/*
 * Plays the stream named by the intent's "path" extra full-screen in landscape, with a media
 * control bar. Playback starts in onStart. onPause saves the position and stops playback. onResume
 * reopens the same path, seeks to the saved position and starts again. Leaving needs two back
 * presses: the first sets a flag, shows a toast and posts a message that clears the flag two
 * seconds later.
 */
package com.quasaren.mclient.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

public class rtspActivity extends Activity{
	
    private VideoView videoView;  
    private MediaController mController;
    /*mPositionWhenPaused用于存储屏幕切换(或电量不足等)引起的onPause时暂停时刻的位置值，为-1代表不需要设置位置值*/
    private int mPositionWhenPaused = 0;
    
    /**
     * Set by the first back press and cleared by mHandler; while it is true, a back press goes to
     * the default handling.
     */
    private boolean isExit;  
    private Handler mHandler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);  
            isExit = false;  
        }  
    } ;
    
	public void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
	    // Window features must be requested before setContentView.
	    requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题栏
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); //横向
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //背光常亮
	    setContentView(R.layout.rtsp);
	    
	    // The intent must carry extras with "path", the stream address; onResume reads it again.
	    Bundle bundel= this.getIntent().getExtras();
	    bundel.getString("duandian");
	    String rtspUrl  = bundel.getString("path"); //RTSP视频地址   
	    Log.i("qz","rtspActivity-----初始化--------rtspUrl:>"+rtspUrl);
	    
	    videoView = (VideoView) this.findViewById(R.id.video);
	    
        videoView.setVideoPath(rtspUrl);     
    
        //是否可以拖动进度条 
        videoView.canSeekBackward();
        
		// Passing false leaves out the rewind and fast-forward buttons.
		mController = new MediaController(this,false); // 实例化控制条
		videoView.setMediaController(mController);
		mController.setMediaPlayer(videoView); // 设置控制条与视频播放画面的联系
		videoView.requestFocus();
			
	}
	
    public void onStart(){  
        videoView.start();
        super.onStart();        
    }  
         

    @Override  
    public void onPause() {  
    	// Read before stopPlayback, which releases the player.
    	mPositionWhenPaused = videoView.getCurrentPosition(); //获取onPause时的视频播放暂停时刻的位置值
    	videoView.stopPlayback(); //停止播放
    	super.onPause();  
    }  
   
    
    @Override  
    public void onResume() {  
        // A value of -1 means there is nothing to restore. The first resume seeks to 0 because the
        // field starts at 0; later resumes seek only after a pause has saved a position. As onPause
        // stops the playback, the stream is opened again and started here.
        if (mPositionWhenPaused >= 0) {  
        	videoView.setVideoPath(getIntent().getStringExtra("path")); //重新打开onPause时停止的视频
        	videoView.seekTo(mPositionWhenPaused); //从onPause时保存的位置值开始播放
        	videoView.start();
        	mPositionWhenPaused = -1;  
        }  
        super.onResume();  
    }  
 
    
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        boolean flag = false;  
        // 回退键第一次按下只提示，两秒内再按一次才退出
        if(keyCode==KeyEvent.KEYCODE_BACK && isExit == false){ //回退键
                isExit = true ; // 准备退出 
                Log.i("qz","rtspActivity-------------CurrentPosition:"+videoView.getCurrentPosition());
                Log.i("qz","rtspActivity-------------Duration:"+videoView.getDuration());
                Toast.makeText(getApplicationContext(), "再按一次退出视频" , Toast.LENGTH_SHORT).show();  
                // A back press at 1.5 s reaches super and leaves; one at 2.5 s only shows the
                // toast again.
                mHandler.sendEmptyMessageDelayed( 0, 2000);         
        }else {  
        	flag = super.onKeyDown(keyCode, event);  
        }  
        
        // The first back press returns false without calling super, so the default back handling
        // does not run for it.
        return flag;  
    }  
    
}

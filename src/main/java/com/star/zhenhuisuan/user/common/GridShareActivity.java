/*
 * Shows a bottom pane of share buttons over a translucent window and shares one title, text, link
 * and image to the social platform the user picks, through ShareSDK's OnekeyShare. The share data
 * comes from Intent extras in onCreate, and the pane slides in once the window first gets focus. A
 * tap runs the same animation on the pane, then posts the button code to button_handler, which
 * either closes the screen or calls doShare with that code as the index into platforms. After a
 * share starts, onResume closes the activity three seconds later, and a result other than
 * RESULT_OK also closes it.
 */
package com.star.zhenhuisuan.user.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.ui.ExpandAnimation;

import java.util.HashMap;

public class GridShareActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Values for the "call_type" extra, which onCreate reads and doShare passes on to showShare.
	 */
	public static int SHARE_NORMAL = 0;
	public static int SHARE_WEBVIEW = 1;
	
	/**
	 * Codes that hidePane carries to button_handler; the five platform codes are also indexes into
	 * platforms, so BUTTON_QQ (2) picks QQ.NAME, and BUTTON_CANCEL is kept outside that range.
	 */
	public static int BUTTON_CANCEL = 200;	
	
	public static int BUTTON_WEIXIN = 0;
	public static int BUTTON_WEIXINTUAN = 1;
	public static int BUTTON_QQ = 2;
	public static int BUTTON_QZONE = 3;
	public static int BUTTON_SINA = 4;
	
	LinearLayout pushLayout = null;

	int shareType = 0;

	/**
	 * Set on the first focus change so the slide-in runs once, not on every later focus change.
	 */
	boolean bFlag = false;

	String title = "";
	String content = "";
	String imageURL = "";
	/**
	 * Unlike the other extras, shareIdx and fileIdx get no empty-string default and may be null.
	 */
	String shareIdx = "";
	String linkURL = "";
	String fileIdx = "";
	String localImgPath = "";
	int call_type = SHARE_NORMAL;
	
	String [] param    = {"weixin","weixintuandui","sina","qq","renren","qzone","project","video","story","school","checkin"};

	/**
	 * Order must match the BUTTON_ constants, since shareType indexes this array.
	 */
	String [] platforms = {Wechat.NAME,WechatMoments.NAME,QQ.NAME,QZone.NAME,SinaWeibo.NAME};

	/**
	 * Set when a button is handled; onResume then schedules the delayed close.
	 */
	boolean force_close = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.grid_share_layout);
		
		Intent it = getIntent();
		title = it.getStringExtra("title");
		title = title == null ? "" :title;
		content = it.getStringExtra("content");
		content = content == null ? "" :content;
		imageURL = it.getStringExtra("imageURL");
		imageURL = imageURL == null ? "" :imageURL;
		localImgPath = it.getStringExtra("localImgPath");
		localImgPath = localImgPath == null ? "" :localImgPath;
		shareIdx = it.getStringExtra("shareIdx");
		fileIdx = it.getStringExtra("fileIdx");
		linkURL = it.getStringExtra("linkURL");
		linkURL = linkURL == null ? "" :linkURL;
		call_type = it.getIntExtra("call_type",SHARE_NORMAL);
		
		Button btn = (Button)findViewById(R.id.btnCancel);
		btn.setOnClickListener(this);
		
		btn = (Button)findViewById(R.id.btnWeixin);
		btn.setOnClickListener(this);
		
		btn = (Button)findViewById(R.id.btnWeixintuan);
		btn.setOnClickListener(this);
		
		btn = (Button)findViewById(R.id.btnQQ);
		btn.setOnClickListener(this);
		
		btn = (Button)findViewById(R.id.btnKongjian);
		btn.setOnClickListener(this);
		
		btn = (Button)findViewById(R.id.btnSina);
		btn.setOnClickListener(this);
		
		pushLayout = (LinearLayout)findViewById(R.id.pushLayout);
    	pushLayout.setVisibility(View.INVISIBLE);
    	
    			
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The pane's height is only known after layout, so the negative margin is set here and not
        // in onCreate, where getHeight() would still be 0.
        if(bFlag == false)
        {
        	bFlag = true;

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pushLayout.getLayoutParams();
			// Moves the pane down by its own height; for a 400 px pane the bottom margin becomes
			// -400.
			layoutParams.bottomMargin = pushLayout.getHeight()*-1;

			pushLayout.setVisibility(View.GONE);
			
	        ExpandAnimation expandAni = new ExpandAnimation(pushLayout, 300);
	        pushLayout.startAnimation(expandAni);
			
        }
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
      super.onApplyThemeResource(theme, resid, first);
      // The true flag forces this style over the theme's own values, so the activity below stays
      // visible behind the pane.
      theme.applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);
    }

	@Override
	public void onClick(View view) {
		
		switch(view.getId())
		{
		case R.id.btnCancel:
			hidePane(BUTTON_CANCEL);
			break;
		case R.id.btnKongjian:
			hidePane(BUTTON_QZONE);
			break;
		case R.id.btnWeixin:
			hidePane(BUTTON_WEIXIN);
			break;
		case R.id.btnWeixintuan:
			hidePane(BUTTON_WEIXINTUAN);
			break;
		case R.id.btnQQ:
			hidePane(BUTTON_QQ);
			break;
		case R.id.btnSina:
			hidePane(BUTTON_SINA);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Always shares silently to the chosen platform with the title, text, link and image read in
	 * onCreate.
	 */
	private void doShare()
	{		
		showShare(mContext,true,platforms[shareType], title, content,linkURL,imageURL,call_type,httpHandler);
	}
	
	private void showShare(Context context,boolean silent, String platform, String title, String text, String url,String image_url,int imgType,Handler handler) {
        final OnekeyShare oks = new OnekeyShare();
        
        oks.setSilent(silent);
        
        // With a null platform no target is set and OnekeyShare offers its own list.
        if (platform != null) {
           oks.setPlatform(platform);
        }
        
        oks.setTheme(OnekeyShareTheme.CLASSIC);
       
        // 令编辑页面显示为Dialog模式
        oks.setDialogMode();
       
        // 在自动授权时可以禁用SSO方式
        oks.disableSSOWhenAuthorize();
         
        // 构造分享内容
        oks.setTitle(title);
        oks.setTitleUrl(url);
        oks.setText(text);
        oks.setImageUrl(image_url);

        // The one link is used as title link, share link and site link.
        oks.setUrl(url);
        oks.setComment(title);
        oks.setSite(context.getString(R.string.app_name));
        oks.setSiteUrl(url);
       
        oks.setVenueName("ShareSDK");
        oks.setVenueDescription("This is a beautiful place!");
       
        // Results of the share come back to shareLst, which only shows a toast.
        oks.setCallback(shareLst);
       
        // 设置一个自定义的Logo及其点击监听器
        Bitmap enableLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        String label = "ShareSDK";
        View.OnClickListener listener = new View.OnClickListener() {
               public void onClick(View v) {                 
              }
        };
        oks.setCustomerLogo(enableLogo, label, listener);
        
        oks.show(context);
  }

	
	/**
	 * Runs the action on a later pass of the main looper, after the animation-end callback has
	 * returned, not inside it.
	 */
	private void gotoHandler(int type) {
		// ボタンタップイベントメッセージの作成
		Message msg = button_handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("type", type);
		msg.setData(b);
		button_handler.sendMessage(msg);
	}
	
	/**
	 * The tapped action runs only once the pane animation ends, so the pane finishes moving before
	 * the activity closes or the share UI opens.
	 */
	protected void hidePane(final int type){
		
		ExpandAnimation expandAni = new ExpandAnimation(pushLayout, 300);
    	expandAni.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
								
			}

			@Override
			public void onAnimationRepeat(Animation animation) {				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				
				gotoHandler(type);
				
			} 	    		
    	});
        pushLayout.startAnimation(expandAni);
	}
	
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data){
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any result other than RESULT_OK, including cancel, closes this screen.
		if(resultCode != RESULT_OK){
			this.finish();
		}
	}
	
/**
 * Receives the code sent by gotoHandler; cancel closes at once, any other code is used as the
 * platform index for doShare.
 */
private Handler button_handler = new Handler() {
			
			public void handleMessage(android.os.Message msg){
				
				int type = msg.getData().getInt("type");
				shareType = type;
				// Set before either branch, so onResume schedules a close whenever this activity
				// comes back to the front after a tap.
				force_close = true;
					if(type == BUTTON_CANCEL){
						finish();
					}
					else{
						
						shareType = type;
						doShare();
						}
				}						
	};
	
	@Override
	protected void onResume(){
		
		// For example, after sharing to QQ and returning, the activity closes about 3000 ms after
		// resuming.
		if(force_close){
			Handler handler = new Handler();
			handler.postDelayed(new Runnable(){
	   			
    			public void run(){   				
    				// Clearing the flag first means a second delayed runnable posted by another
    				// resume will not call finish again.
    				if(mContext != null && force_close){
    					force_close = false;
    					finish();
    				}
    			}
    			
    		}, 3000);					// 3秒後に閉じる
    					
		}
		
		super.onResume();
	}
	
	
	/**
	 * Only reports the share outcome as a toast; onError also logs the action code under the
	 * "shareSDk" tag.
	 */
	PlatformActionListener shareLst = new PlatformActionListener() {
		   public void onError(Platform platform, int action, Throwable t) {
		    // 操作失败的处理代码
			   Log.d("shareSDk", String.valueOf(action));
			   shortToast("分享失败！");
		   }

		   public void onComplete(Platform platform, int action,
		     HashMap<String, Object> res) {
		    // 成功分享的处理代码
			   shortToast("分享成功！");
		   }

		   public void onCancel(Platform platform, int action) {
		    // 取消操作的处理代码
			   shortToast("分享取消！");
		   }
		  };
	
		 View.OnClickListener huichangquanLst = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
		 };
}

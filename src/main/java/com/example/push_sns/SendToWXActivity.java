/*
 * Shares an event to WeChat as a webpage message. onCreate reads the share details from intent
 * extras and registers the app; if WeChat is not installed it just finishes. sendWeChatShare
 * builds the link, trims the description and makes a small thumbnail. It sends to chat or timeline
 * by snstype, tags the request with the id and type, and finishes.
 */
package com.example.push_sns;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.telvafen.main.R;
import com.main.utils.InfoPrinter;
import com.main.utils.Urls;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;

public class SendToWXActivity extends Activity {

	private IWXAPI api;
	private Context context;
	private GetMessageFromWX.Req gFromWX;
	private Bundle bundle;
	private String share_type ="";
	private String act_id = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.main);
		
		share_type = getIntent().getStringExtra("snstype");
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		api.registerApp("YOUR_WECHAT_APP_ID");
		// Without WeChat installed nothing is sent and the activity closes at once.
		if(!api.isWXAppInstalled()){
			finish();
		}else{
			String eventtype = getIntent().getStringExtra("eventtype");
			String image = getIntent().getStringExtra("image");
			String content = getIntent().getStringExtra("content");
			act_id = getIntent().getStringExtra("id");
			String title = getIntent().getStringExtra("title");
			sendWeChatShare(image, content, title, act_id, eventtype);
		}
	}
	
	public void sendWeChatShare(String image, String content,String title,String id,String eventtype){
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = Urls.getShareoutUrl(eventtype, id);
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		// Content over 200 characters keeps the first 200 plus six dots, e.g. 250 characters
		// become 206; null content throws here.
		if(content.length()>200){
			msg.description = content.substring(0, 200)+"......";
		}else{
			msg.description = content;			
		}
		// A null image path skips the share entirely and only finishes.
		if(image!=null){
			Bitmap thumb =  getFromFile(image);
			// An unreadable file decodes to null, so the app's large icon is used as the
			// thumbnail.
			if(thumb==null){
				thumb = BitmapFactory.decodeResource(getResources(), R.drawable.iconlarge);
			}
		msg.thumbData = bmpToByteArray(thumb, false); 
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = msg;
		// "2" sends to a chat session and any other value to the timeline; a null snstype sends
		// nothing and leaves the activity open.
		if(share_type!=null){
			if(share_type.equals("2")){
				req.scene = SendMessageToWX.Req.WXSceneSession;
			}else{
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			}
			// The transaction is "id,type", e.g. "42,2" for event 42 shared to a chat.
			req.transaction = buildTransaction(act_id, share_type);
			api.sendReq(req);
			finish();
		}
		}else{
			finish();
		}
	}
	/**
	 * Encodes as PNG, so the quality 100 has no effect; the bitmap is recycled only when asked,
	 * and sendWeChatShare passes false.
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	private String buildTransaction(String actid, String type) {
		return actid + "," + type; 
	}
	/**
	 * The first decode reads only the size, then inSampleSize is width/80 truncated with a minimum
	 * of 1. E.g. 800 px wide gives 10, which the decoder may round down to a power of two. Under
	 * 160 px wide gives 1, and an unreadable file also gives 1 and returns null.
	 */
	public Bitmap getFromFile(String path){
		    BitmapFactory.Options option=new BitmapFactory.Options();  
		  
		    option.inJustDecodeBounds = true;  
		    BitmapFactory.decodeFile(path, option);  
		  
		    float w = option.outWidth;  
		    float h = option.outHeight;  
		    InfoPrinter.printLog("the real height and width of picture:" + w + "__" + h);  
		    int scale = (int) (w/80f);  
		  
		    // 如果宽度大的话根据宽度固定大小缩放  
		    if (scale<=0)   
		        scale = 1;   
		    option.inSampleSize = scale;  
		    option.inJustDecodeBounds = false; 
		    return BitmapFactory.decodeFile(path, option);
	}
	@Override
	protected void onPause() {
		InfoPrinter.printLog("WEIXIN ACTIVITY ONPAUSE");
		super.onPause();
	}
	@Override
	protected void onResume() {
		InfoPrinter.printLog("WEIXIN ACTIVITY ONRESUME");
		super.onResume();
	}
	@Override
	protected void onStop() {
		InfoPrinter.printLog("weixin activity onstop");
		super.onStop();
	}
	@Override
	public void finish() {
		super.finish();
	}
}

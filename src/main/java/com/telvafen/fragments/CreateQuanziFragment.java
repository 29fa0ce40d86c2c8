/*
 * Form for creating a circle, or editing one when the arguments carry its JSON under "quanzi".
 * Tapping the image asks the host activity to pick a picture (request 1); the result returns
 * through activityResultBack, which starts a square crop (request 3) and then hands the cropped
 * bitmap to setPictureToView, which saves it and records its path in params. Submitting validates
 * the fields, fills the shared params map and queues a multipart request, addCreateTask for a new
 * circle or xiugaiQuanzi for an existing one. On a "200" response either path opens
 * QuanziDetailFragment with the circle id under "quanid".
 */
package com.telvafen.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mmode.HttpResultSet;
import com.example.mmode.Quanzi;
import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.google.gson.JsonObject;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.R;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.ImageUtils;
import com.main.utils.JsonParseUtils;
import com.main.utils.MD5Util;
import com.main.utils.Urls;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

/**
 * 
 * @explain 创建圈子
 *
 */
public class CreateQuanziFragment extends Fragment implements InterfaceHandler, View.OnClickListener,
	ChildFragmentActivity.ActivityResultCallback {

	Button btn_back;
	ImageButton ibtn_next;
	EditText et_name;
	EditText et_xuanyan;
	EditText et_phone;
	CheckBox chk_addpost;
	
	Quanzi mQuanzi;
	TextView tv_fabu;
	
	ImageView img;
	Button btn_ok;
	
	/**
	 * Request body shared by both submit paths; keys persist between attempts, and the "image"
	 * entry is what both paths check to decide whether a new picture was chosen.
	 */
	HashMap<String, Object> params=new HashMap<String, Object>();
	/**
	 * Receives the uploaded icon address under "icon" from uploadImage's callback.
	 */
	JsonObject object_extras =new JsonObject();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((ChildFragmentActivity)getActivity()).addActivityResultCallback(this);
	
		// The presence of "quanzi" switches the form into edit mode: mQuanzi stays null when
		// creating.
		if(getArguments() !=null && getArguments().containsKey("quanzi")){
			String string =getArguments().getString("quanzi");
			mQuanzi = new Quanzi(new JsonParseUtils(string).getJsonObject());
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view =inflater.inflate(R.layout.layout_createquanzi,null);
         initialView(view);
		return view;
	}
	
	protected void initialView(View view) {
		ibtn_next = (ImageButton)view.findViewById(R.id.ibtn_next);

		et_name = (EditText) view.findViewById(R.id.et_name);
		et_xuanyan = (EditText) view.findViewById(R.id.et_xuanyan);
		et_phone = (EditText) view.findViewById(R.id.et_phone);

		img = (ImageView) view.findViewById(R.id.img);
		img.setOnClickListener(this);
		
		ibtn_next.setImageResource(R.drawable.ic_action_accept);
		ibtn_next.setOnClickListener(this);

		// title
		btn_back = (Button) view.findViewById(R.id.btn_back);

		btn_back.setOnClickListener(this);
		btn_back.setText(getString(R.string.chuangjianquanzi));
		
		btn_ok = (Button)view.findViewById(R.id.btn_ok);
		btn_ok.setText(getString(R.string.baocun));
		btn_ok.setOnClickListener(this);
		btn_ok.setVisibility(View.GONE);
		
		chk_addpost =(CheckBox)view.findViewById(R.id.chk);
		
		tv_fabu =(TextView)view.findViewById(R.id.tv_fabu);
		tv_fabu.setOnClickListener(this);
		
		// Runs after every view above is found, since it writes into the text fields, image and
		// checkbox.
		initQuanzi();
	}
	
	protected void initQuanzi(){
		if(mQuanzi !=null){
			et_name.setText(mQuanzi.getName());
			et_xuanyan.setText(mQuanzi.getXuanyan());
			
			ImageLoader.getInstance().displayImage(mQuanzi.getQuanziIconUrl(), img);
			// An addpost value of 1 checks the box; any other value leaves it unchecked.
			chk_addpost.setChecked(mQuanzi.getAddpost() ==1 ? true : false);
			
			tv_fabu.setText(getString(R.string.xiugaiquanzi));
		}
	}
	
	protected void addCreateTask() {
		
		// Checks run in order (name, declaration, contact, image) and stop at the first empty one
		// with a toast.
		if(et_name.length() ==0){
			Toast.makeText(getActivity(), getString(R.string.quanzimingmeiyou), Toast.LENGTH_SHORT).show();
			return ;
		}
		
		if(et_xuanyan.length() ==0){
			Toast.makeText(getActivity(), getString(R.string.xuanyanmeiyou), Toast.LENGTH_SHORT).show();
			return ;
		}
		
		if(et_phone.length() ==0){
			Toast.makeText(getActivity(), getString(R.string.wanshanlianxifangshi), Toast.LENGTH_SHORT).show();
			return ;
		}
		
		// A picture is required for creation; only setPictureToView puts "image" into params.
		if(params.get("image") == null || params.get("image").toString().length() ==0){
			Toast.makeText(getActivity(), getString(R.string.touxiangmeiyou), Toast.LENGTH_SHORT).show();
			return ;
		}
		
		params.put("createusermid", InitHelper.getInstance(getActivity()).getMid());
		params.put("topicid", InitHelper.getInstance(getActivity()).getTopicid());
		params.put("name", et_name.getText().toString());
		params.put("xuanyan", et_xuanyan.getText().toString());
		// The checkbox is sent as the string "1" or "0", matching the value read back in
		// initQuanzi.
		params.put("addpost", chk_addpost.isChecked() ? "1":"0");
		params.put("contact", et_phone.getText().toString());
		
		// This fragment is the handler, so the response arrives in handMsg below.
		Task task =new Task(this, Urls.postCreateQuanzi(), params, Task.TYPE_MULTIPART_DATA_PARAMS, MyDialog.getInstance().getDialog(getActivity()));
		MyHandler.putTask(task);
	}
	
	protected void addQuanziIcon(){
	}

	@Override
	public void handMsg(Object... objs) {
		String result =objs[0].toString();
		// objs[2] is compared with the MD5 of the create URL, so any other response delivered here
		// is ignored.
		if(objs[2].equals(MD5Util.getMD5String(Urls.postCreateQuanzi()))){
			HttpResultSet httpResultSet =new HttpResultSet(result);
			
			if(httpResultSet.getCode().equals("200")){
				
				// On success the message field carries the new circle's id, which becomes the
				// "quanid" argument.
				String id = httpResultSet.getMessage();
				Bundle bundle=new Bundle();
				bundle.putString("quanid", id);
				
				QuanziDetailFragment quanziDetailFragment=new QuanziDetailFragment();
				quanziDetailFragment.setArguments(bundle);
				
				((ChildFragmentActivity)getActivity()).addFragmentBackstack(quanziDetailFragment, QuanziDetailFragment.class.getName());

			}
			else {
				// Skips the toast if the fragment is no longer attached when the response arrives.
				if (getActivity() != null) {
					Toast.makeText(getActivity(), R.string.chuangjianquanzishibai,Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.ibtn_next){
			addCreateTask();
		}
		
		else if (v.getId() == R.id.btn_back) {
			getActivity().onBackPressed();
		} 
		
		else if (v.getId() == R.id.img) {
			startAddImage();
		} 
		
		else if (v.getId() == R.id.btn_ok) {
			addCreateTask();
		} 
		
		else if(v.getId() == R.id.tv_fabu){
			if(mQuanzi ==null){
				addCreateTask();
			}
			else {
				
				xiugaiQuanzi();
				
			}
		}
	}
	
	/**
	 * 选择图片.
	 */
	protected void startAddImage() {
	
			// Request code 1 is what activityResultBack uses to start the crop step.
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			
			getActivity().startActivityForResult(intent, 1);
		
	}
	
	// 设置剪切功能
	protected void startPhotoZoom(Intent data) {
		// No crop starts when the picker returned null data, so nothing further happens for that
		// pick.
		Intent intent = new Intent("com.android.camera.action.CROP");
		if (data != null) {
			intent.setDataAndType(data.getData(), "image/*");
			intent.putExtra("crop", "true");
			// aspectX aspectY 是宽高的比例
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			// outputX outputY 是裁剪图片宽高
			intent.putExtra("outputX", 200);
			intent.putExtra("outputY", 200);
			// With return-data set, the cropped bitmap comes back in the result extras under
			// "data", which setPictureToView reads.
			intent.putExtra("return-data", true);
			// 裁剪完成后在 activityResultBack 中执行 setPictureToView
			getActivity().startActivityForResult(intent, 3);
		}
	}

	// 保存方法
	protected void setPictureToView(Intent picdata, ImageView MyView) {

		if (picdata != null) {
			Bundle bundle = picdata.getExtras();

			if (bundle != null) {
				Bitmap photo = bundle.getParcelable("data");
				Drawable drawable = new BitmapDrawable(photo);
				MyView.setImageDrawable(drawable);
				// The bitmap is saved under a timestamp-based name and the returned path is stored
				// as "image", which later marks a new picture as chosen.
				String filepath=ImageUtils.saveBitmapToStorage(System.currentTimeMillis()+".jpg_" ,photo);
				params.put("image", filepath);
			}
		}
	}
	
	/**
	 * Uploads the file at filepath and toasts the raw response text.
	 */
	protected void up(String filepath){
		HashMap<String, String> parMap =new HashMap<String, String>();
		parMap.put("file", filepath);
		
		MyHandler.putTask(new Task(new InterfaceHandler() {
			
			@Override
			public void handMsg(Object... objs) {
				Toast.makeText(getActivity(), objs[0].toString(), Toast.LENGTH_LONG).show();
			}
		}, Urls.postUploadImage(), parMap, Task.TYPE_POST_FILE,null));
	}
	
	protected void uploadImage(String filepath){
		HashMap<String, String> params =new HashMap<String, String>();
		params.put("file", filepath);
		
		Task task =new Task(new InterfaceHandler() {
			
			@Override
			public void handMsg(Object... objs) {
				HttpResultSet rs =new HttpResultSet(objs[0].toString());
				
				// On a "200" response the attach value becomes the "icon" entry of object_extras;
				// otherwise a failure toast is shown if still attached.
				if(rs.getCode().equals("200")){
					object_extras.addProperty("icon", rs.getAttach());
				}
				else {
					if(getActivity()!=null){
						Toast.makeText(getActivity(), getString(R.string.tupianshangchuanshibai), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}, Urls.postImage(InitHelper.getInstance(getActivity()).getMid()),params , Task.TYPE_POST_FILE, MyDialog.getInstance().getDialog(getActivity(),R.string.shangchuantupianzhong));
		
		MyHandler.putTask(task);
	}
	
	protected void xiugaiQuanzi(){
		
		
		
		// Edit mode validates only name and declaration; the contact field and image are not
		// required here.
		if(et_name.length() ==0){
			Toast.makeText(getActivity(), getString(R.string.quanzimingmeiyou), Toast.LENGTH_SHORT).show();
			return ;
		}
		
		if(et_xuanyan.length() ==0){
			Toast.makeText(getActivity(), getString(R.string.xuanyanmeiyou), Toast.LENGTH_SHORT).show();
			return ;
		}
		

		// Without a newly picked image the existing icon URL and the declaration travel together
		// as an "extras" JSON string; with one, the declaration is sent on its own beside the
		// stored image path.
		if(!params.containsKey("image")){
			JsonObject object =new JsonObject();
			object.addProperty("icon", mQuanzi.getQuanziIconUrl());
			object.addProperty("xuanyan", et_xuanyan.getText().toString());
			
			params.put("extras", object.toString());
		}
		else{
			params.put("xuanyan", et_xuanyan.getText().toString());
		}

		
		// The existing circle's id tells the modify request which circle to update.
		params.put("id", mQuanzi.getId()+"");
		params.put("createusermid", InitHelper.getInstance(getActivity()).getMid());
		params.put("name", et_name.getText().toString());
		params.put("addpost", chk_addpost.isChecked() ? "1":"0");

		MyHandler.putTask(new Task(new InterfaceHandler() {
			
			@Override
			public void handMsg(Object... objs) {
				HttpResultSet mHttpResultSet =new HttpResultSet(objs[0].toString());
				
				 // The attachment check wraps both outcomes, so nothing happens if the fragment
				 // has been detached.
				 if (getActivity() != null) {
						if(mHttpResultSet.getCode().equals("200")){
							// The id comes from mQuanzi rather than the response, since editing
							// keeps the same circle.
							String id =mQuanzi.getId()+"";
							Bundle bundle=new Bundle();
							bundle.putString("quanid", id);
							
							QuanziDetailFragment quanziDetailFragment=new QuanziDetailFragment();
							quanziDetailFragment.setArguments(bundle);
							
							((ChildFragmentActivity)getActivity()).addFragmentBackstack(quanziDetailFragment, QuanziDetailFragment.class.getName());
						}
						else {
							Toast.makeText(getActivity(), "尝试修改圈子失败!", Toast.LENGTH_SHORT).show();
						}
				 }
			}
		}, Urls.postModifyQuanzi(),params,Task.TYPE_MULTIPART_DATA_PARAMS , MyDialog.getInstance().getDialog(getActivity(), "正努力处理中，请稍等..."))); 
	}
	
	@Override
	public void activityResultBack(int req, int resultcode, Intent intent) {
		// Request 1 (picked image) leads to the crop; request 3 (cropped image) fills the preview
		// and params.
		if (req == 1) {
			startPhotoZoom(intent);
		}

		else if (req == 3) {
			setPictureToView(intent, img);
		}
	}
}

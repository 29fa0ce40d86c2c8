/*
 * Turns a list of SubTopic items into list-view rows, inflating item_subtopic for each new view
 * and keeping its child views in a Holder stored as the view tag. getView hands each row to
 * bindData, which sets the title, picks a flag color by position and tags the chat icon with the
 * parent topic and subtopic title. sendMessage queues a post Task through MyHandler with this
 * adapter as its InterfaceHandler and also saves the message locally through DBHelper.
 */
package com.example.push_adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.mmode.Msg;
import com.example.mmode.SubTopic;
import com.example.mmode.Task;
import com.example.sql.DBHelper;
import com.telvafen.main.R;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MessageHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.RecordUtil;
import com.main.utils.Urls;

import java.util.List;

/**
 * 
 * @Description:子主题适配器
 */
public class SubtopicAdapter extends BaseAdapter implements InterfaceHandler{
	
	List<SubTopic> subs;
	Context context;
	LayoutInflater inflater;
	MessageHandler msgHandler;
	/**
	 * bindData indexes this array with position % 5, so rows cycle through the five colors:
	 * position 7 gets colors[2].
	 */
	int[] colors = { R.color.headline_1,
			R.color.headline_2,
			R.color.headline_3, R.color.headline_4,R.color.headline_5
			};
	int[] rounds = { R.drawable.shape_round_1,
			R.drawable.shape_round_2,
			R.drawable.shape_round_3, R.drawable.shape_round_4,R.drawable.shape_round_5,
			R.drawable.shape_round_6, R.drawable.shape_round_7 };
	private RecordUtil rec;
	DBHelper helper=null;
	String topic;
	public SubtopicAdapter(List<SubTopic> _list,Context _context,String topic) {
		subs=_list;
		context=_context;
		inflater=LayoutInflater.from(_context);
		helper=new DBHelper(context);
		this.topic=topic;
	}
	@Override
	public int getCount() {
		return subs.size();
	}

	@Override
	public Object getItem(int position) {
		return subs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup parent) {
		Holder holder=null;
		// A recycled view without a tag is inflated anew, so the cast on the else branch always
		// finds a Holder.
		if(view==null || view.getTag()==null){
			view=inflater.inflate(R.layout.item_subtopic, null);
			holder=new Holder();
			holder.tv_title=(TextView) view.findViewById(R.id.tv_title_sub);
			holder.tv_flag=(TextView) view.findViewById(R.id.tv_flag_sub);
			holder.img_chat=(ImageView) view.findViewById(R.id.img_chat);
			holder.img_chat.setOnClickListener(clickListener);
			view.setTag(holder);
		}else{
			holder=(Holder) view.getTag();
		}
		bindData(holder, subs.get(i),i);
		return view;
	}
	void bindData(Holder holder,SubTopic sub,int i){
		holder.tv_title.setText(sub.getTitle());
		holder.tv_flag.setBackgroundColor(context.getResources().getColor(colors[i%5]));
		// The tag is topic + ":" + title, e.g. topic "A" and subtitle "B" give "A:B", so the icon
		// carries both names for click handling.
		holder.img_chat.setTag(topic+":"+sub.getTitle());
	}
	private class Holder{
		TextView tv_title,tv_flag;
		ImageView img_chat;
	}
	View.OnClickListener clickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			}
		}
	};
	@Override
	public void handMsg(Object... objs) {
		
	}
	//提交聊天信息
	void sendMessage(Msg msg){
		// The null last argument means no progress dialog; the message is written to the database
		// right after queuing, without waiting for the server's response.
		Task task=new Task(this,Urls.postMessageURL(),msg,Task.TYPE_POST_SEARIABLE_OBJ,null);
		MyHandler.putTask(task);
		helper.insertObject(msg);
	}
}

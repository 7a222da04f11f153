/*
 * Shows a list of QuestionInfo entries as expandable rows. Each row always shows its title; its
 * content and image appear only when the caller's isSeeMap holds true for that position. The map
 * is shared with the caller: the constructor resets it to false for each index, and getView reads
 * it on each bind. An entry flipped elsewhere therefore takes effect the next time that row is
 * drawn.
 */
package com.garmelor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmelor.common.QuestionInfo;
import com.zenrario.garmelor.R;

import java.util.HashMap;
import java.util.List;

// 自定义ListViewQuestionAdapter
public class ListViewQuestionAdapter extends BaseAdapter {
	private Context context;
	private List<QuestionInfo> questionList;
	private int itemViewResource;
	private LayoutInflater layoutContainer;
	/**
	 * Keyed by row position. getView unboxes the value for every position it draws, so the map
	 * needs an entry for each index of the list.
	 */
	private HashMap<Integer, Boolean> isSeeMap;

	public ListViewQuestionAdapter(Context context,
			List<QuestionInfo> questionList, int itemViewResource,
			HashMap<Integer, Boolean> isSeeMap) {
		this.context = context;
		this.questionList = questionList;
		this.itemViewResource = itemViewResource;
		this.layoutContainer = LayoutInflater.from(this.context);
		this.isSeeMap = isSeeMap;

		initMap();
	}

	/**
	 * Writes false for indexes 0 to size-1; for example, 3 questions give {0=false, 1=false,
	 * 2=false}. Keys at or beyond the size are left as they are.
	 */
	public void initMap() {
		int length = questionList.size();
		for (int i = 0; i < length; i++) {
			isSeeMap.put(i, false);
		}
	}

	public int getCount() {
		return questionList.size();
	}

	public Object getItem(int position) {
		return questionList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ListViewItemQuestion listViewItemQuestion = null;
		if (convertView == null) {
			// 将listview item布局文件转化为View
			convertView = layoutContainer.inflate(itemViewResource, null);
			listViewItemQuestion = new ListViewItemQuestion();
			// 获取item布局文件的视图
			listViewItemQuestion.questionitemlayout = (RelativeLayout) convertView
					.findViewById(R.id.questionitemlayout);
			listViewItemQuestion.questiontitle = (TextView) convertView
					.findViewById(R.id.questiontitle);
			listViewItemQuestion.questionimg = (ImageView) convertView
					.findViewById(R.id.questionimg);
			listViewItemQuestion.questioncontent = (TextView) convertView
					.findViewById(R.id.questioncontent);
			// 设置控件控件到convertview
			convertView.setTag(listViewItemQuestion);
		} else {
			// Reuses the holder tagged on a recycled row, skipping the four findViewById calls.
			listViewItemQuestion = (ListViewItemQuestion) convertView.getTag();
		}

		listViewItemQuestion.questiontitle.setText(questionList.get(position)
				.getTitle());
		listViewItemQuestion.questioncontent.setText(questionList
				.get(position).getContent());
		// Expanded rows show image and content, with the appedithint background and appbttext
		// text. Collapsed rows make the image INVISIBLE, which keeps its space, and the content
		// GONE, which frees it, with an appbttext background and contents_text text. Each property
		// is set in both branches because a recycled view may come from a row in the other state.
		if (isSeeMap.get(position)) {
			
			/*设置 问题条目被选中时的显示样式*/
			
			// 问题显示主图片
			listViewItemQuestion.questionimg.setVisibility(View.VISIBLE);
			// 问题主内容
			listViewItemQuestion.questioncontent.setVisibility(View.VISIBLE);
			// 问题条目背景
			listViewItemQuestion.questionitemlayout
					.setBackgroundColor(context.getResources().getColor(
							R.color.appedithint));
			// 问题标题
			listViewItemQuestion.questiontitle.setTextColor(context
					.getResources().getColor(R.color.appbttext));
			// 问题主内容
			listViewItemQuestion.questioncontent.setTextColor(context
					.getResources().getColor(R.color.appbttext));
		} else {
			/*设置 问题条目未被选中时的显示样式*/
			
			// 问题显示主图片
			listViewItemQuestion.questionimg.setVisibility(View.INVISIBLE);
			// 问题主内容
			listViewItemQuestion.questioncontent.setVisibility(View.GONE);
			// 问题条目背景
			listViewItemQuestion.questionitemlayout
					.setBackgroundColor(context.getResources().getColor(
							R.color.appbttext));
			// 问题条目背景
			listViewItemQuestion.questionitemlayout
					.setBackgroundColor(context.getResources().getColor(
							R.color.appbttext));
			// 问题标题
			listViewItemQuestion.questiontitle
					.setTextColor(context.getResources().getColor(
							R.color.contents_text));
			// 问题主内容
			listViewItemQuestion.questioncontent.setTextColor(context
					.getResources().getColor(R.color.contents_text));
		}

		return convertView;
	}

	// listview 中的文本信息在listviewitem中的布局controller
	class ListViewItemQuestion {
		// listview 中的问题标题
		private TextView questiontitle;
		// listview 中的问题主内容
		private TextView questioncontent;
		// listview 中的问题图片
		private ImageView questionimg;
		// 问题条目布局
		private RelativeLayout questionitemlayout;

	}
}

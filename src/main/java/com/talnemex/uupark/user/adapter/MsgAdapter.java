/*
 * Adapts a list of user messages to rows of three text fields. getCount, getItem and getView all
 * read the same list reference. Views are recycled through a Holder in the view tag, so
 * findViewById runs only when a row is first inflated.
 */
package com.talnemex.uupark.user.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnemex.uupark.user.R;
import com.talnemex.uupark.user.model.vo.MobileUserMessageVo;

import java.util.List;

/**
 * 消息列表：标题、时间和内容。直接使用传入的列表，调用方删改后 notifyDataSetChanged 即可。
 */
public class MsgAdapter extends BaseAdapter {
    private Context mContext;
    private List<MobileUserMessageVo> mList;

    public MsgAdapter(Context context, List<MobileUserMessageVo> list) {
        this.mContext = context;
        this.mList = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so a ListView never asks getItem or getView for a row of
        // it.
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            // Inflated with no parent, so layout params on the XML root are not applied.
            convertView = View.inflate(mContext, R.layout.item_msg, null);
            holder = new Holder();
            holder.title = (TextView) convertView.findViewById(R.id.msg_title);
            holder.time = (TextView) convertView.findViewById(R.id.msg_time);
            holder.content = (TextView) convertView.findViewById(R.id.msg_content);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        MobileUserMessageVo msg = mList.get(position);
        // Every field is set on each bind, with null shown as empty text, so a recycled row never
        // keeps text from the message it showed before.
        holder.title.setText(msg.getTitle() != null ? msg.getTitle() : "");
        holder.time.setText(msg.getCreate_time() != null ? msg.getCreate_time() : "");
        holder.content.setText(msg.getContent() != null ? msg.getContent() : "");
        return convertView;
    }

    static class Holder {
        TextView title;
        TextView time;
        TextView content;
    }
}

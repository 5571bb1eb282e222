package com.belsatec.voipconsole;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows two row kinds. Dividers have first cell "div" in any case, then name, comment and refresh
 * flag ("0" hides the icon). Standard rows have name, secondary text and an optional "1" that dims
 * the name.
 */
public class MainScreenAdapter extends AdapterBase {

  private MainListListener refreshListener = null;
  private MainListListener commentListener = null;

  public MainScreenAdapter(Activity activity, ArrayList<ArrayList<String>> list) {
    super(activity, list);
  }

  private class DividerDetail {
    TextView textTag;
    ImageView imageRefresh;
    TextView textComment;
    int position;
  }

  private class BasicDetail {
    TextView textName;
    TextView textSecondary;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View returnView = convertView;
    DividerDetail holder = null;
    BasicDetail holder2 = null;
    LayoutInflater layout = activity.getLayoutInflater();

    if (getItemViewType(position) == 0) {
      if (convertView == null) {
        returnView = layout.inflate(R.layout.row_divider, null);
        holder = new DividerDetail();
        holder.textTag = returnView.findViewById(R.id.textDividerTag);
        holder.textComment = returnView.findViewById(R.id.textDividerComment);
        holder.imageRefresh = returnView.findViewById(R.id.imageRefresh);
        // The holder is tagged on each clickable child so its click handler can read the row the
        // view now shows.
        holder.imageRefresh.setTag(holder);

        holder.textTag.setTextColor(Values.dividerTextColor);
        holder.textTag.setBackgroundColor(Values.dividerColor);
        holder.textComment.setBackgroundColor(Values.dividerColor);
        holder.textComment.setTag(holder);
        holder.textComment.setTextColor(Values.textColor);
        returnView.setTag(holder);
        holder.imageRefresh.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            DividerDetail temp = (DividerDetail)v.getTag();
            if (refreshListener != null) {
              // substring(1) drops the leading space that divider names are stored with.
              refreshListener.onRefresh(temp.position, temp.textTag.getText().toString().substring(1));
            }
          }
        });
        holder.textComment.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            DividerDetail temp = (DividerDetail)v.getTag();
            if (commentListener != null) {
              commentListener.onRefresh(temp.position, temp.textTag.getText().toString().substring(1));
            }
          }
        });
      } else {
        holder = (DividerDetail)convertView.getTag();
      }
    }
    else {
      if (convertView == null) {
        returnView = layout.inflate(R.layout.row_standard, null);
        holder2 = new BasicDetail();
        holder2.textName = returnView.findViewById(R.id.textGeneralTag);
        holder2.textSecondary = returnView.findViewById(R.id.textGeneralSecondary);
        returnView.setTag(holder2);
      }
      else {
        holder2 = (BasicDetail)convertView.getTag();
      }
    }

    ArrayList<String> row = list.get(position);

    if (row.get(0).equalsIgnoreCase("div")) {
      // Position is rewritten on every bind because recycled views move between rows.
      holder.position = position;
      holder.textTag.setText(row.get(1));
      holder.textComment.setText(row.get(2));
      if (row.get(3).compareTo("0") == 0) {
        holder.imageRefresh.setVisibility(View.GONE);
      }
      else {
        holder.imageRefresh.setVisibility(View.VISIBLE);
      }
    }
    else {
      holder2.textName.setText(row.get(1));
      holder2.textName.setTextColor(Values.textColor);
      holder2.textSecondary.setText(row.get(2));
      holder2.textSecondary.setTextColor(Values.textColorCyan);
      // "Reg" is green, "n/c" or "0" is red, and anything else stays cyan.
      if (row.get(2).equals("Reg")) {
        holder2.textSecondary.setTextColor(Values.textColorGreen);
      }
      else if (row.get(2).equals("n/c") || row.get(2).equals("0")) {
        holder2.textSecondary.setTextColor(Values.textColorRed);
      }
      if (row.size() > 3 && row.get(3).equals("1")) {
        holder2.textName.setTextColor(ColorUtilities.dimGrayInt());
      }
    }
    return returnView;
  }

  @Override
  public int getItemViewType(int position) {
    // Positions past the list end count as dividers. This must agree with the "div" test in
    // getView, or the holder for the other kind is null.
    if (position < list.size() && !list.get(position).get(0).equalsIgnoreCase("div")) {
      return 1;
    }
    return 0;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  public void setCommentListener(MainListListener listener) {
    commentListener = listener;
  }

  public void setRefreshListener(MainListListener listener) {
    refreshListener = listener;
  }
}

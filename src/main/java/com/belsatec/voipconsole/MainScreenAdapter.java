/*
 * Binds rows of string lists to two layouts. A row whose first cell is "div" (any case) becomes a
 * divider with a tag, a comment and a refresh icon, and any other row becomes a name/secondary
 * row. Each inflated view keeps a holder in its tag, so a recycled view skips the findViewById
 * calls. Divider holders also store their current position, so click listeners attached once per
 * view still report the row now shown. Taps on the refresh icon go to refreshListener and taps on
 * the comment go to commentListener.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MainScreenAdapter extends AdapterBase {

  private MainListListener refreshListener = null;
  private MainListListener commentListener = null;

  public MainScreenAdapter(Activity activity, ArrayList<ArrayList<String>> list) {
    super(activity, list);
  }

  /**
   * position is rewritten on every bind because the click listeners are created only when the view
   * is first inflated.
   */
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
    DividerDetail dividerHolder = null;
    BasicDetail basicHolder = null;
    LayoutInflater layout = activity.getLayoutInflater();

    // convertView always matches the type chosen here, because getViewTypeCount declares two types
    // and recycling keeps them apart.
    if (getItemViewType(position) == 0) {
      if (convertView == null) {
        returnView = layout.inflate(R.layout.row_divider, null);
        dividerHolder = new DividerDetail();
        dividerHolder.textTag = returnView.findViewById(R.id.textDividerTag);
        dividerHolder.textComment = returnView.findViewById(R.id.textDividerComment);
        dividerHolder.imageRefresh = returnView.findViewById(R.id.imageRefresh);
        // The holder is tagged on the icon and on the comment view so each click handler can reach
        // it from the clicked view.
        dividerHolder.imageRefresh.setTag(dividerHolder);

        dividerHolder.textTag.setTextColor(Values.dividerTextColor);
        dividerHolder.textTag.setBackgroundColor(Values.dividerColor);
        dividerHolder.textComment.setBackgroundColor(Values.dividerColor);
        dividerHolder.textComment.setTag(dividerHolder);
        dividerHolder.textComment.setTextColor(Values.textColor);
        returnView.setTag(dividerHolder);
        dividerHolder.imageRefresh.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            DividerDetail divider = (DividerDetail)v.getTag();
            if (refreshListener != null) {
              // substring(1) drops the leading space that MainScreenElements puts before divider
              // names, so " Reseller Elements" is reported as "Reseller Elements".
              refreshListener.onRefresh(divider.position, divider.textTag.getText().toString().substring(1));
            }
          }
        });
        dividerHolder.textComment.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            DividerDetail divider = (DividerDetail)v.getTag();
            if (commentListener != null) {
              commentListener.onRefresh(divider.position, divider.textTag.getText().toString().substring(1));
            }
          }
        });
      } else {
        dividerHolder = (DividerDetail)convertView.getTag();
      }
    }
    else {
      if (convertView == null) {
        returnView = layout.inflate(R.layout.row_standard, null);
        basicHolder = new BasicDetail();
        basicHolder.textName = returnView.findViewById(R.id.textGeneralTag);
        basicHolder.textSecondary = returnView.findViewById(R.id.textGeneralSecondary);
        returnView.setTag(basicHolder);
      }
      else {
        basicHolder = (BasicDetail)convertView.getTag();
      }
    }

    ArrayList<String> row = list.get(position);

    // Row cells are: 0 the type marker, 1 the name, 2 the comment or secondary text, and 3 the
    // divider refresh flag. Divider rows therefore need at least four cells.
    if (row.get(0).equalsIgnoreCase("div")) {
      dividerHolder.position = position;
      dividerHolder.textTag.setText(row.get(1));
      dividerHolder.textComment.setText(row.get(2));
      // "0" hides the refresh icon, and any other value shows it.
      if (row.get(3).compareTo("0") == 0) {
        dividerHolder.imageRefresh.setVisibility(View.GONE);
      }
      else {
        dividerHolder.imageRefresh.setVisibility(View.VISIBLE);
      }
    }
    else {
      basicHolder.textName.setText(row.get(1));
      basicHolder.textName.setTextColor(Values.textColor);
      basicHolder.textSecondary.setText(row.get(2));
      basicHolder.textSecondary.setTextColor(Values.textColorCyan);
      // The secondary text is green for "Reg", red for "n/c" or "0", and cyan otherwise.
      if (row.get(2).equals("Reg")) {
        basicHolder.textSecondary.setTextColor(Values.textColorGreen);
      }
      else if (row.get(2).equals("n/c") || row.get(2).equals("0")) {
        basicHolder.textSecondary.setTextColor(Values.textColorRed);
      }
      // An optional fourth cell of "1" dims the name to gray.
      if (row.size() > 3 && row.get(3).equals("1")) {
        basicHolder.textName.setTextColor(ColorUtilities.dimGrayInt());
      }
    }
    return returnView;
  }

  @Override
  public int getItemViewType(int position) {
    // A position past the end of the list counts as type 0, the divider type.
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

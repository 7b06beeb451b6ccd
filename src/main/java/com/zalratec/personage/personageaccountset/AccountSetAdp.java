/*
 * Adapter for the account settings grid. Each row is inflated from the given layout and filled
 * from its map by pairing the from keys with the to view ids by index. Index 0 and index 2 hold
 * drawable resource ids, which are set as backgrounds; index 1 holds text.
 */
package com.zalratec.personage.personageaccountset;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class AccountSetAdp extends BaseAdapter
{
	/**
	 * A value of 1 marks that an update exists, which turns row 1's text red.
	 */
	private int mupdateVer = 0;
	private List<? extends Map<String, ?>> data;
	private int resource;
	private String[] from;
	private int[] to;
	private LayoutInflater inflater;
	public AccountSetAdp(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to,int updateVer) {
		this.data = data;
		this.resource = resource;
		this.from = from;
		this.to = to;
		mupdateVer = updateVer;
		inflater=(LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public int getCount() {
		return data.size();
	}
	@Override
	public Object getItem(int position) {
		return data.get(position);
	}
	@Override
	public long getItemId(int position) {
	   return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so every call inflates a new row view.
		View view=inflater.inflate(resource, parent,false);

		Map<String,Object> dataSet=(Map<String, Object>) data.get(position);
		// from and to must be parallel arrays. Entries past index 2 are skipped.
		for(int i=0;i<to.length;i++){
	        if(i==0){
		    ImageView AccountTipImage = (ImageView) view.findViewById(to[i]);
		    // The map holds an Integer. A toString and parseInt round trip turns it back into the
		    // resource id.
		    int AccountTipImageRes = Integer.parseInt(dataSet.get(from[i]).toString());
		    AccountTipImage.setBackgroundResource(AccountTipImageRes);
	        }
	        else if(i==1){
		    TextView AccountTip = (TextView) view.findViewById(to[i]);
		    String strAccountTip = dataSet.get(from[i]).toString();
		    // If the text is empty, the layout's default text is kept.
		    if(strAccountTip != null && !strAccountTip.equals("")){
		    	// Because every row is a fresh view, the red colour never carries over to other
		    	// rows.
		    	if(mupdateVer == 1 && position == 1){
		    	    AccountTip.setTextColor(Color.RED);
		        }
			    AccountTip.setText(strAccountTip);
		    }
	        }
	        else if(i==2){
		    ImageView AccountGo = (ImageView) view.findViewById(to[i]);
		    int AccountGores = Integer.parseInt(dataSet.get(from[i]).toString());
		    AccountGo.setBackgroundResource(AccountGores);
	        }
	    }//view中的组件设置完毕
		return view;
	}	
}

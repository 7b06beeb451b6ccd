/*
 * Builds the account settings screen. It shows the user name from the arguments, then loads the
 * avatar and checks for an app update on two background threads. It also fills a three-row grid
 * whose middle row reflects the update state. Workers report by sending a message whose "result"
 * string the handler matches to update the avatar, build the grid, start the APK download and
 * react to its outcome. A tap on a grid row opens the profile or about fragment, or installs the
 * downloaded APK, or shows a waiting dialog that the download result later dismisses. Logout runs
 * on its own thread and reports to a second handler.
 */
package com.zalratec.personage.personageaccountset;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.documentreader.LogEnterPage;
import com.zalratec.documentreader.R;
import com.zalratec.globalfunc.GlobalFunc;
import com.zalratec.ui.YcanGridView;
import com.pellato.data.util.HttpUtil;
import com.pellato.data.util.LoginUtil;
import com.pellato.data.util.MessageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountSet extends Fragment{
	
	private View mainView = null;
	
	/**
	 * Decoded in initLayout. Its width and height also size the downloaded avatar, so initLayout
	 * must run before the avatar thread starts.
	 */
	private Bitmap PersonageDefaultPicBmp = null;
	private int PersonageDefaultPicBmpW = 0;
	private int PersonageDefaultPicBmpH = 0;

	private ImageView PersonagePicSet = null;
	/**
	 * Written by the avatar thread and read by the handler once the success message arrives.
	 */
	private Bitmap PersonagePicbmp = null;
	private String strUseId = "";
	
	private Map<String,Object> CurVersionupdating = null;
	private GlobalFunc mGlobalFunc = null;
	/**
	 * 0 means no update or a failed check; 1 means an update exists. It is set when the grid is
	 * built and read by the row click handler.
	 */
	private int mupdateVer = 0;
	/**
	 * Stays null until a download returns a file.
	 */
	private File appFile = null;
	private ProgressDialog mDialog = null;
	/**
	 * True from the moment an update is announced until the download result comes back. While
	 * true, a tap on the update row opens a waiting dialog instead of showing a failure toast.
	 */
	private boolean mAppDownloading = false;
	private String strnewAPPLink = "";
	
	/**
	 * Its text is set only after the grid is built.
	 */
	private TextView PersonageExit = null;
	
	/**
	 * 布局加载
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {	
  
		mainView = inflater.inflate(R.layout.accountset, null);
		mainView.setOnClickListener(null);
		
		// The field survives view recreation on the same fragment instance, so an existing
		// GlobalFunc is reused.
		if(mGlobalFunc == null){
			mGlobalFunc = new GlobalFunc(getActivity());
		}
		
		initLayout();
		
		// Both threads start after initLayout, so the default avatar size and the user id are
		// already set. Their results come back through handler on the thread that created the
		// fragment.
		new Thread(getpPersonageBmpItem).start();
		new Thread(getVersionUpdating).start();
		
		return (mainView);
	}
	
	/**
	 * 页面初始化
	 */
	private void initLayout(){	
		
		ImageView PersonageInfoSetBack = (ImageView) mainView.findViewById(R.id.iv_personageAccountsetback);
		PersonageInfoSetBack.setOnClickListener(listener);
				
		//用户名
		TextView PersonageName = (TextView) mainView.findViewById(R.id.Tv_Name);
		String struserName = (String) getArguments().get("userName");
		// A null or empty name falls back to a placeholder label.
		if(struserName == null || struserName.equals("")){
			struserName = "未知";
		}
		PersonageName.setText(struserName);

		// Passed on as "userId" when the profile settings fragment is opened.
		strUseId = (String) getArguments().get("UserId");

		//设置默认头像
		PersonageDefaultPicBmp = BitmapFactory.decodeResource(getResources(),  R.drawable.personal);
		PersonageDefaultPicBmpW = PersonageDefaultPicBmp.getWidth();
		PersonageDefaultPicBmpH = PersonageDefaultPicBmp.getHeight();
		PersonagePicSet = (ImageView) mainView.findViewById(R.id.Iv_personagepic);
		
		//注销
		PersonageExit = (TextView) mainView.findViewById(R.id.iv_personageinfosetexit);
		LinearLayout llypersonageinfosetexit = (LinearLayout) mainView.findViewById(R.id.llypersonageinfosetexit);
		// The listener is on the whole exit row, not just its text.
		llypersonageinfosetexit.setOnClickListener(listener);
		
	}
	
	private Runnable getpPersonageBmpItem = new Runnable() {
		public void run() {
			getpPersonageBmpInfo();
		}
	};
	
	private void getpPersonageBmpInfo(){
		try{		
		  
			String struserPic = (String) getArguments().get("portrait");
			// The portrait is a relative path appended to the server base URL.
			String strPersonagePicTmp = HttpUtil.getBaseUrl(getActivity()) + struserPic;
			// The download is sized to the default avatar's dimensions, then the result is turned
			// into a circular bitmap.
			PersonagePicbmp = GlobalFunc.getHttpBitmap(strPersonagePicTmp,PersonageDefaultPicBmpW,PersonageDefaultPicBmpH);
			PersonagePicbmp = GlobalFunc.getCircleBitmap(PersonagePicbmp);
			
			if(PersonagePicbmp != null){
				MessageUtil.sendMsg(handler, "result", "图片数据获取成功");
			}
			else{
				// When the download fails but a portrait path was given, no message is sent and
				// the image view keeps its layout content. Only a missing path switches to the
				// default bitmap.
				if(struserPic == null || struserPic.equals("")){
					MessageUtil.sendMsg(handler, "result", "没有图片数据");
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private Runnable getVersionUpdating = new Runnable() {
		public void run() {
			getVersionUpdatingInfo();
		}
	};
	
	private void getVersionUpdatingInfo() {
		
		//检测当前版本是否最新
		Map<String, Object> params = new HashMap<String, Object>();
		// The installed version is sent as "ver" so the server can compare it.
		params.put("ver",mGlobalFunc.getVersion());
		try {	
			
			CurVersionupdating = HttpUtil.getMapData(getActivity().getBaseContext(), "checkAndroidAppVersion.action", params);
			
			// A result of "0" means the installed version is the newest. For any other result the
			// "link" field is taken as the APK download URL.
			if(CurVersionupdating != null && CurVersionupdating.get("result").toString().equals("0")){
				MessageUtil.sendMsg(handler, "result", "当前为最新版本");
			}
			else{
				strnewAPPLink = CurVersionupdating.get("link").toString();
				MessageUtil.sendMsg(handler, "result", "当前版本有更新");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the handler builds the grid as if no update existed.
			MessageUtil.sendMsg(handler, "result", "获取版本信息失败");
		}
	}
	
	private Handler handler = new Handler() {
		// Dispatches on the exact strings the workers send, so any string changed on one side must
		// be changed on the other.
		public void handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			if(result.equals("图片数据获取成功")){
				PersonagePicSet.setImageBitmap(PersonagePicbmp);
			}
			else if(result.equals("没有图片数据")){
				PersonagePicSet.setImageBitmap(PersonageDefaultPicBmp);
			}
			else if(result.equals("当前为最新版本")){
				CreatePersonAccountItemData(0);
			}
			else if(result.equals("当前版本有更新")){
				// Set before the download thread starts, so a tap on the update row during the
				// download opens the waiting dialog.
				mAppDownloading = true;
				new Thread(DownLoadUpdateApp).start();
				CreatePersonAccountItemData(1);
			}
			else if(result.equals("最新版本app下载成功")){
				mAppDownloading = false;
				// This dialog exists only if the user tapped the update row while the download was
				// running.
				if(mDialog != null && mDialog.isShowing()){
					mDialog.dismiss();
				}
				Toast.makeText(mainView.getContext(), "更新版本下载完成,点击安装", 300).show();
			}
			else if(result.equals("最新版本app下载失败")){
				mAppDownloading = false;
				if(mDialog != null && mDialog.isShowing()){
					mDialog.dismiss();
				}
				Toast.makeText(mainView.getContext(), "版本更新失败", 100).show();
			}
			else if(result.equals("获取版本信息失败")){
				CreatePersonAccountItemData(0);
			}
		 }
	 };
	
	 private View.OnClickListener listener= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_personageAccountsetback:
				getFragmentManager().popBackStack();
				break;
			case R.id.llypersonageinfosetexit:
				new Thread(logout).start();
				break;
			default:
				break;
			}
		}
	};
	
	public void CreatePersonAccountItemData(int updateVer){
		
		// Stored so that row clicks can tell whether an update exists.
		mupdateVer = updateVer;
		
		YcanGridView PersonageItemInfogridview=(YcanGridView) mainView.findViewById(R.id.gv_PersonageSetAccountList);
        
		List<Map<String, ?>> listItem =  new ArrayList<Map<String, ?>>();
        // Only the middle row's text depends on updateVer.
        String ItemAttribute[] = new String[3];
        ItemAttribute[0] = "个人资料设置";
        if(updateVer == 0){ 
        	ItemAttribute[1] = "检查软件更新(无版本更新)";
        }
        else{
        	ItemAttribute[1] = "检查软件更新(有版本更新)";
        }
        ItemAttribute[2] = "关于我们";
        
        //项目图标
        int[] ItemImageTip = new int[]{R.drawable.data,R.drawable.software_update,R.drawable.about_us};

	     // Rows are built in the order profile, update, about. The click handler relies on this
	     // order through positions 0, 1 and 2, and each map's keys match the from array below.
	     for(int i = 0; i < 3; i++){
		    Map<String,Object> map = new HashMap<String,Object>();
		    map.put("ItemImageTip", ItemImageTip[i]);
		    map.put("ItemAttribute", ItemAttribute[i]);
		    map.put("ItemImageGo", R.drawable.personageinfoset);
		    listItem.add(map);
	     }
	     
	     // updateVer is passed on so the adapter can colour the update row red.
	     AccountSetAdp saImageItems = new AccountSetAdp(mainView.getContext(),
	    		    listItem,
			        R.layout.personageaccountsetitem,
			        new String[] {"ItemImageTip","ItemAttribute","ItemImageGo"},
			        new int[] {R.id.Tv_PersonageInfoSetItemTip,R.id.Tv_PersonageInfoSetAttribute,R.id.Iv_PersonageInfoGo},
			        updateVer);	 
	            
	    PersonageItemInfogridview.setAdapter(saImageItems);
	    // A transparent selector hides the default press highlight on grid rows.
	    PersonageItemInfogridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
	    PersonageItemInfogridview.setOnItemClickListener(new ItemClickListener());	    
	    PersonageExit.setText("退出账号");
	}
	
	class ItemClickListener implements AdapterView.OnItemClickListener
	{
	public void onItemClick(AdapterView<?> parent,//The AdapterView where the click happened
		        View view,//The view within the AdapterView that was clicked
		        int position,//The position of the view in the adapter
		        long id//The row id of the item that was clicked
		        ) {
					
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			
			Bundle bundle = new Bundle();

			// The fragment is added rather than replaced, so this screen stays underneath. That is
			// why child screens make their root view clickable.
			if(position == 0){
				Fragment fragment = new PerSonageInfoSet();
				bundle.putString("userId", strUseId);
				fragment.setArguments(bundle);
				transaction.add(R.id.content, fragment);
				transaction.addToBackStack("PerSonageInfoSet");
				transaction.commit();
			}
			
			if(position == 1){
				if(mupdateVer == 0){
					Toast.makeText(getActivity(), "当前已经为最新版本", Toast.LENGTH_SHORT).show();
				}
				else if(mupdateVer == 1){
				    //检查是否下载，安装
				    if(appFile != null && appFile.exists()){
						mGlobalFunc.installApp(appFile);
					}
					else if(mAppDownloading){
					    mDialog=ProgressDialog.show(mainView.getContext(), "", "最新版本正在下载,请稍后...", true);
					}
					else{
						Toast.makeText(getActivity(), "版本更新失败", 100).show();
					}
				}
			}
			if(position == 2){
				Fragment fragment = new AboutUs();
				transaction.add(R.id.content, fragment);
				transaction.addToBackStack("AboutUs");
				transaction.commit();
			}
		}
	}
	
	private Runnable DownLoadUpdateApp = new Runnable() {
		
		public void run() {
			DownLoadUpdateAppInfo();
		}
	};
	
	private void DownLoadUpdateAppInfo(){
		try{
			// An empty link skips the download. If no earlier download set appFile, this reports
			// failure.
			if(!strnewAPPLink.equals("")){
				appFile = mGlobalFunc.downLoadUpdateApp(strnewAPPLink);
			}
			if(appFile != null){
				MessageUtil.sendMsg(handler, "result", "最新版本app下载成功");
			}
			else{
				MessageUtil.sendMsg(handler, "result", "最新版本app下载失败");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	//注销
	private Runnable logout = new Runnable() {
		@Override
		public void run() {
			// The logout runs off the main thread, and its boolean result is passed to handler2 as
			// the string "true" or "false".
			boolean result = LoginUtil.logout(mainView.getContext());
			
			MessageUtil.sendMsg(handler2, "result", String.valueOf(result));
		}
	};
	
	private Handler handler2 = new Handler() {
		public void handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			// On success, LogEnterPage is opened with the personage radio button id, and this
			// activity is finished.
			if(result.equals("true")){				
				Toast.makeText(getActivity(), "注销成功", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(getActivity(), LogEnterPage.class);
				intent.putExtra("clickRadioButtonId",R.id.radioPersonage);
				startActivity(intent);
				getActivity().finish();
			}
			else{
				Toast.makeText(getActivity(), "注销失败", Toast.LENGTH_SHORT).show();
			}
		 }
	 };	
}

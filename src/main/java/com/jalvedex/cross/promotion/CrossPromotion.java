/*
 * Entry point for cross-promotion ads and points. The constructor stores the application context
 * and app credentials, registers a receiver and connects on a background thread. Display calls
 * check AppConfig for a URL; when it is empty they start a connect thread whose ConnectedDelegate
 * resumes the same display path on success, and on failure shows an offline dialog or only logs.
 * Point calls run an HttpRequest whose callback writes an instance field that the method then
 * returns. destroy undoes the receiver registration and the refresh timer that the first panel
 * display starts.
 */
package com.jalvedex.cross.promotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Handler;

import com.jalvedex.cross.net.HttpRequest;
import com.jalvedex.cross.net.RequestCallback;
import com.jalvedex.cross.internal.AppConfig;
import com.jalvedex.cross.internal.FullADActivity;
import com.jalvedex.cross.internal.NewPanelActivity;
import com.jalvedex.cross.internal.VirtualIdReceiver;
import com.jalvedex.cross.utils.CommonUtils;
import com.jalvedex.cross.utils.Connector;
import com.jalvedex.cross.utils.Environment;
import com.jalvedex.cross.utils.NetUtils;
import com.jalvedex.cross.utils.PanelManager;

import org.json.JSONObject;

import java.net.URLConnection;
import java.util.Timer;

/**
 * 
 * 对外接口
 * 
 */
public class CrossPromotion {

	/**
	 * Static, so it is shared by every instance; getClickDelegate exposes it to other classes and
	 * destroy clears it.
	 */
	private static ClickDelegate clickDelegate = null;
	/**
	 * Created in the constructor, so it posts to the looper of the constructing thread;
	 * ShowConnectedCallback uses it to move the offline dialog off the connect thread.
	 */
	public static Handler h = null;

	/**
	 * Created lazily by panel and cancelled and nulled by destroy, so there is at most one per
	 * instance at a time.
	 */
	private Timer timer = null;

	/**
	 * Holds the application context, which outlives the Activity passed in; it is null when the
	 * constructor gets null.
	 */
	public static Context ctx;

	private VirtualIdReceiver receiver;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Balance written by PointCallback; it is -1 when no point URL is known or the request fails.
	 */
	int ppyPoint = -1;
	/**
	 * Outcome written by ConsumeCallback; it is -5 on a failed request or an unparsable reply.
	 */
	int consumeResult = -5;
	

	
	/**********************
	 * 门户调用 start
	 ***********************/
	public CrossPromotion(Context con, String appid, String appkey, int cataId) {
		ctx = con == null ? null : con.getApplicationContext();
		
		com.jalvedex.cross.utils.Connector.adType = cataId;
		
		CommonUtils.logInfo("Papaya CrossPromotion SDK init version V1.21");
		
		Environment.init(con);

		// 先初始化appid, appkey
		AppConfig.APP_ID = appid;
		// Credentials must be set before any connect, because the later connect threads and point
		// calls read them from AppConfig.
		AppConfig.APP_KEY = appkey;

		h = new Handler();
		
		// Uses the application context so that destroy unregisters with the same context.
		registerReceiver(ctx);
		
		// Connects off the calling thread; on success InitConnectedCallback sends the virtual-id
		// broadcast.
		new InitConnectThread(this, appid, appkey, con).start();
	}

	public CrossPromotion(Context con, String appid, String appkey, int cataId, int tmp) {
		this(con, appid, appkey, cataId);
	}
	
	/**
	 * 开发者可以设置门户关闭的回调，比如关闭的时候弹一个其它的广告
	 * 
	 * @param delegate
	 */
	public void setFullAdClosedDelegate(CloseDelegate delegate) {
		FullADActivity.setCloseDelegate(delegate);
	}

	
	/**
	 * 设置“更多大作”展示回调
	 * 
	 * @param delegate
	 */
	public void setPanelFinishedDel(PanelFinishedDelegate delegate) {
		PanelManager.getInstance().setFinishedDelegate(delegate);
	}
	
	/**
	 * 设置门户点击委托
	 * 
	 * @param clickDelegate
	 */
	public void setClickDelegate(ClickDelegate clickDelegate) {
		CrossPromotion.clickDelegate = clickDelegate;
	}

	/**
	 * 清除点击回调事件
	 */
	public void clearClickDelegate() {
		clickDelegate = null;
	}

	/**
	 * 显示门户panel
	 */
	public void showPanel(final Activity con, final int saleType) {
		if (con == null) {
			CommonUtils.log("context con is null");
			return;
		}

		// 没有数据时先去连接服务器
		if (CommonUtils.isEmpty(AppConfig.panelUrl)) {
			// An empty panel URL means no connect has filled it yet; this shows a progress dialog
			// and opens the panel from ShowConnectedCallback once the connect succeeds.
			tryToGetConnect(con, saleType, true);
			return;
		}
		
		panel(con, saleType);
	}

	/**
	 * Reached directly from showPanel or from ShowConnectedCallback after a connect; shows a toast
	 * and stops if the panel data array is still null.
	 */
	final void panel(final Activity con, final int saleType) {

		if (com.jalvedex.cross.utils.PanelManager.getInstance().getArray() == null) {
			CommonUtils.showToast(con, "Can't get the panel data");
			
			return;
		}
		
		// The refresh timer starts with the first panel shown; both the first run and each repeat
		// are refreshInterval apart.
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new ConnectorRefreshTask(), AppConfig.refreshInterval, AppConfig.refreshInterval); 
		}

		Intent intent = new Intent(con, NewPanelActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A landscape host passes type 20 and any other orientation passes 21.
		intent.putExtra("type",
				con.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 20
						: 21);
		intent.putExtra("showType", saleType);
		intent.putExtra("titlebar", CommonUtils.getTitleBar(con));
		if (CommonUtils.isFullScreen(con))
			intent.putExtra("isFull", true);
		else
			intent.putExtra("isFull", false);
		
		
		CommonUtils.startActivity(con, intent);
	}

	/**
	 * 准备全屏插页广告
	 */
	public void prepareFullScreenAD(Context context) {
		if (context == null) {
			CommonUtils.log("context con is null");
			return;
		}
		
		// 如果数据为空，要去请求
		if (CommonUtils.isEmpty(AppConfig.panelUrl)) {

			// Without data this call only starts a background connect and builds no ad; on success
			// PrepareConnectedCallback calls this method again, which builds the banner if
			// panelUrl is now set.
			tryToGetConnect(context);
			return;
		} else {
			// 如果已经有数据了，就直接填充
			FullADActivity.bannerAd = new BannerAdView(context, 10, false, false, true);
		}
	}
	
	/**
	 * 显示全屏广告
	 * 
	 * @param con
	 */
	public void showFullScreenAd(final Activity con) {
		if (con == null) {
			CommonUtils.log("context con is null");
			return;
		}
		// 没有数据时先去连接服务器
		if (CommonUtils.isEmpty(AppConfig.fullAdUrl)) {
			// panelMode false makes the connect callback open the full-screen activity instead of
			// the panel.
			tryToGetConnect(con, 0, false);
			return;
		}

		showFullIntent(con);

	}

	/**
	 * 设置是否自动更新（当前无效果）
	 * 
	 * @param autoFresh
	 */
	public void setAutoFresh(boolean autoFresh) {

	}

	/**
	 * 销毁门户
	 */
	public void destroy() {
		// Releases the connector, stops the timer, drops the click delegate and unregisters the
		// receiver; a second call skips the unregister because receiver is then null.
		Connector.release();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		
		clearClickDelegate();
		
		unregisterReceiver(ctx);
	}

	/**
	 * 
	 * 查询点数
	 * 
	 * @return
	 */
	public int queryPPYPoint() {
		return getPoint();
	}

	/**
	 * 
	 * 消费点数
	 * 
	 * @param num
	 * @return
	 */
	public int consumePPYPoint(int num) {
		return consumePoint(num);
	}

	/**
	 * 获取模式
	 * 
	 * @return
	 */
	public int getAdType() {
		return com.jalvedex.cross.utils.Connector.adType;
	}
	
	public boolean isConnect() {
		return !CommonUtils.isEmpty(AppConfig.connectedUrl);
	}

	public static ClickDelegate getClickDelegate() {
		return clickDelegate;
	}
	/**********************
	 * 门户调用 finish
	 ***********************/

	// ===========================================
	// private functions
	// ===========================================

	private void tryToGetConnect(final Context context) {

		new PrepareConnectThread(this, context).start();
	}

	private void tryToGetConnect(final Activity con, final int saleType, final boolean panelMode) {
		if (con == null) {
			CommonUtils.log("context con is null");
			return;
		}
		// ShowConnectedCallback dismisses this dialog on both success and failure.
		showProgress(con);
		
		new ShowConnectThread(this, panelMode, con, saleType).start();

	}

	/**
	 * Nulls the field even if the dialog was not showing, so the next showProgress creates a new
	 * dialog.
	 */
	final void dismissProgess() {

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		progressDialog = null;
	}

	final void openWirelessSetting(final Context con) {

		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
		CommonUtils.startActivity(con, intent);
	}

	private void showProgress(Activity con) {

		if (progressDialog == null) {
			// Creates an indeterminate, cancelable dialog with an empty title; an undismissed
			// earlier dialog is shown again instead.
			progressDialog = ProgressDialog.show(con, "", "Loading...", true, true);

		} else
			progressDialog.show();
	}

	/**
	 * Starts the full-screen ad activity and passes the host's full-screen and portrait state as
	 * boolean extras.
	 */
	final void showFullIntent(Activity con) {
		Intent intent = new Intent(con, FullADActivity.class);
		if (CommonUtils.isFullScreen(con))
			intent.putExtra("isFull", true);
		else
			intent.putExtra("isFull", false);

		if (CommonUtils.isPortrait(con))
			intent.putExtra("isPortrait", true);
		else
			intent.putExtra("isPortrait", false);

		CommonUtils.startActivity(con, intent);
	}

	/**
	 * Returns -4 for a call within 15 seconds of the last accepted call, -5 when no consume URL is
	 * known, and otherwise the consumeResult that ConsumeCallback stored.
	 */
	private int consumePoint(int cost) {

		String urlPath = null;

		// With no consume URL yet, it first tries a connect that may fill AppConfig.consumeUrl.
		if (CommonUtils.isEmpty(AppConfig.consumeUrl))
			Connector.connect(AppConfig.APP_ID, AppConfig.APP_KEY);

		// 15秒内重复调用直接返回-4
		if (time == 0) {
			time = System.currentTimeMillis();
		} else {
			// Example: a first call at t=0 ms stores 0; a call at t=10000 gives 10000 > 15000
			// false and returns -4; a call at t=16000 passes and stores 16000. The time is stored
			// before the request runs, so a failed request still starts the window.
			if (System.currentTimeMillis() - time > 15 * 1000l) {
				time = System.currentTimeMillis();
			} else
				return -4;
		}

		int result;
		if (CommonUtils.isEmpty(AppConfig.consumeUrl)) {
			ppyPoint = -5;
			result = ppyPoint;
		} else {
			// The {1} placeholder takes the cost (cost 30 puts 30 in its place), then
			// NetUtils.getAndParams() is appended.
			urlPath = AppConfig.consumeUrl.replace("{1}", Integer.toString(cost));
			urlPath += NetUtils.getAndParams();

			HttpRequest request = new HttpRequest(NetUtils.toUrl(urlPath));
			// run() is called on this thread, not started as a new thread, and the result is read
			// from consumeResult right after it returns.
			request.callback = new ConsumeCallback(this);
			request.run();

			CommonUtils.log("after sleep !!! result = " + consumeResult);
			result = consumeResult;
		}
		return result;
	}

	private int getPoint() {

		String urlPath = null;

		if (CommonUtils.isEmpty(AppConfig.pointUrl))
			Connector.connect(AppConfig.APP_ID, AppConfig.APP_KEY);

		// Checks again because the connect above may not have filled the point URL.
		if (CommonUtils.isEmpty(AppConfig.pointUrl))
			ppyPoint = -1;
		else {
			urlPath = AppConfig.pointUrl;
			// The suffix depends on whether the URL already holds a '?': getAndParams if it does,
			// getQuestionParams if not.
			if (AppConfig.pointUrl.contains("?"))
				urlPath += NetUtils.getAndParams();
			else
				urlPath += NetUtils.getQuestionParams();

			HttpRequest request = new HttpRequest(NetUtils.toUrl(urlPath));
			
			StringBuilder sb = new StringBuilder();
			sb.append("point url");
			sb.append(" = ");
			sb.append(request.url.toString());
			
			// PointCallback stores the parsed balance in ppyPoint, which is returned after run().
			request.callback = new PointCallback(this);
			request.run();

			CommonUtils.log("after sleep !!! ppy = " + ppyPoint);
		}

		return ppyPoint;
	}
	

	
	/**
	 * Time of the last consume call that passed the 15-second check; 0 means there has been none
	 * yet.
	 */
	private long time = 0l;
	
	private void registerReceiver(Context con) {
		if (con == null) {
			CommonUtils.log("context con is null");
			return;
		}
		receiver = new VirtualIdReceiver();
		// Receives the return-virtual-id action; the request for it is sent by sendBroadCast.
		IntentFilter filter = new IntentFilter("com.papayamobile.ACTION_RETURN_VIRTUAL_ID");
		con.registerReceiver(receiver, filter);
	}
	
	private void unregisterReceiver(Context con) {
		if (con == null) {
			CommonUtils.log("context con is null");
			return;
		}
		// The null check keeps a repeated unregister from reaching Context.unregisterReceiver,
		// which throws for a receiver that is not registered.
		if (receiver != null) {
			con.unregisterReceiver(receiver);
			receiver = null;
		}
	}
	
	final void sendBroadCast(Context con) {
		
		if (con == null) {
			CommonUtils.log("context con is null");
			return;
		}
		
		Intent intent = new Intent("com.papayamobile.ACTION_GET_VIRTUAL_ID");
		// The request names this app by package name and passes the SDK version without its
		// leading V, so "1.21".
		intent.putExtra("packageName", con.getPackageName());
		
		// replace "V" with ""
		intent.putExtra("version", "V1.21".substring(1));
		con.sendBroadcast(intent);
		
	}

	/**
	 * 门户广告点击回调
	 * 
	 */
	public interface ClickDelegate {
		/**
		 * @param value
		 *            点击数据回调值
		 */
		void click(JSONObject value);

	}

	/**
	 * 门户关闭委托
	 * 
	 */
	public interface CloseDelegate {
		/**
		 * 门户关闭时，会通过回调形式通知开发者，开发者可以选择性的弹出其它的广告
		 */
		void closed();
	}

	/**
	 * 去服务器获取广告的委托回调，仅供Connector使用，开发者不需要关注回调的实现
	 * 
	 */
	public interface ConnectedDelegate {
		/**
		 * 
		 * @param result
		 *            请求广告是否成功
		 */
		void finished(boolean result);
	}

	/**
	 * "更多大作"返回notify
	 * 
	 */
	public interface PanelFinishedDelegate {
		/**
		 * Gets a success flag; setPanelFinishedDel installs it on PanelManager.
		 */
		void finished(boolean result);
	}

	/**
	 * 
	 * 填充使用的线程
	 * 
	 */
	static final class InitConnectThread extends Thread {
	  private String appid;
	  private String appkey;
	  final Context context;
	  final CrossPromotion promotion;

	  InitConnectThread(CrossPromotion promotion, String appid, String appkey,
	      Context context) {
	    this.promotion = promotion;
	    this.appid = appid;
	    this.appkey = appkey;
	    this.context = context;
	  }

	  @Override
	  public final void run() {
	    Connector.connect(appid, appkey, new InitConnectedCallback(this));
	  }
	}

	/**
	 * On a successful first connect, sends the virtual-id broadcast with the context given to the
	 * constructor, not the application context.
	 */
	static final class InitConnectedCallback implements ConnectedDelegate {
	  private InitConnectThread parent;

	  InitConnectedCallback(InitConnectThread parent) {
	    this.parent = parent;
	  }
  
	  @Override
	  public final void finished(boolean isSuccess) {

	    if (isSuccess) {
	      // 连接成功后发送获取虚拟ID的广播
	      parent.promotion.sendBroadCast(parent.context);
	    }
	  }
	}

	/**
	 * 
	 * 填充使用的线程
	 * 
	 */
	static final class ShowConnectThread extends Thread {
	  final CrossPromotion promotion;
	  final Activity activity;
	  final int showType;
	  final boolean panelMode;

	  ShowConnectThread(CrossPromotion promotion, boolean mode, Activity activity, int showType) {
	    this.promotion = promotion;
	    this.panelMode = mode;
	    this.activity = activity;
	    this.showType = showType;
	  }

	  @Override
	  public final void run() {
	    // Uses the credentials that the constructor stored in AppConfig.
	    Connector.connect(AppConfig.APP_ID, AppConfig.APP_KEY, new ShowConnectedCallback(this));
	  }
	}

	static final class ShowConnectedCallback implements ConnectedDelegate {
	  final ShowConnectThread parent;

	  ShowConnectedCallback(ShowConnectThread parent) {
	    this.parent = parent;
	  }

	  @Override
	  public final void finished(boolean isSuccess) {
    
	    // Dismisses the progress dialog first on both outcomes, then resumes the panel or
	    // full-screen display that started the connect.
	    parent.promotion.dismissProgess();

	    if (isSuccess) {

	      if (parent.panelMode) {
	        parent.promotion.panel(parent.activity, parent.showType);
	      } else {
	        parent.promotion.showFullIntent(parent.activity);
	      }
	    } else {
      
	      // Posts through h so the dialog runs on the thread that constructed CrossPromotion
	      // rather than on this connect thread.
	      CrossPromotion.h.post(new OfflineDialogTask(this));
	    }

	  }
	}

	static final class OfflineDialogTask implements Runnable {
	  final ShowConnectedCallback parent;

	  OfflineDialogTask(ShowConnectedCallback parent) {
	    this.parent = parent;
    
	  }
  
	  @Override
	  public final void run() {
	    // Offers to open the wireless settings; Skip only closes the dialog.
	    new AlertDialog.Builder(parent.parent.activity)
	      .setMessage("Connect to internet and enjoy more wonderful FREE games!")
	      .setPositiveButton("Connect", new WirelessSettingsListener(this))
	      .setNegativeButton("Skip", new DialogInterface.OnClickListener() {

	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        }
        
	      })
	      .show();
	  }
  
	}

	static final class WirelessSettingsListener implements DialogInterface.OnClickListener {
	  private OfflineDialogTask parent;

	  WirelessSettingsListener(OfflineDialogTask parent) {
	    this.parent = parent;
	  }
  
	  @Override
	  public final void onClick(DialogInterface dialogInterface, int i) {
	    // Follows the parent links back to the ShowConnectThread to reach its promotion and
	    // activity.
	    parent.parent.parent.promotion.openWirelessSetting(parent.parent.parent.activity);
	  }
	}

	/**
	 * 
	 * 填充使用的线程
	 * 
	 */
	static final class PrepareConnectThread extends Thread {
	  final CrossPromotion promotion;
	  final Context context;

	  PrepareConnectThread(CrossPromotion promotion, Context context) {
	    this.promotion = promotion;
	    this.context = context;
	  }

	  @Override
	  public final void run() {
	    Connector.connect(AppConfig.APP_ID, AppConfig.APP_KEY, new PrepareConnectedCallback(this));
	  }
	}

	static final class PrepareConnectedCallback implements ConnectedDelegate {
	  private PrepareConnectThread parent;

	  PrepareConnectedCallback(PrepareConnectThread parent) {
	    this.parent = parent;
    
	  }
  
	  @Override
	  public final void finished(boolean isSuccess) {
	    // On success, calls prepareFullScreenAD again, which builds the banner if panelUrl is set
	    // or starts another connect if not; a failure is only logged.
	    if (isSuccess) {
	      parent.promotion.prepareFullScreenAD(parent.context);
	    } else {
	      CommonUtils.log("Network connection failed.");
	    }
	  }
	}

	static final class PointCallback implements RequestCallback {
	  private CrossPromotion promotion;
  
	  PointCallback(CrossPromotion promotion) {
	    this.promotion = promotion;
    
	  }
  
	  @Override
	  public final void onSuccess(URLConnection conn) {
	    String content = NetUtils.readContent(conn);
	    // Parses the body with CommonUtils.parseInt and default -1; a failed request also stores
	    // -1.
	    promotion.ppyPoint = CommonUtils.parseInt(content, -1);
	    CommonUtils.log("finished before interrrupt content = " + content);
	  }
  
	  @Override
	  public final void onFailure(int statuscode) {
	    promotion.ppyPoint = -1;
	    CommonUtils.log("Failed before interrrupt + statuscode = " + statuscode);
	  }
	}

	static final class ConsumeCallback implements RequestCallback {
	  private CrossPromotion promotion;
  
	  ConsumeCallback(CrossPromotion promotion) {
	    this.promotion = promotion;
	  }
  
	  @Override
	  public final void onSuccess(URLConnection conn) {
	    String content = NetUtils.readContent(conn);
	    // Parses the body with CommonUtils.parseInt and default -5; a failed request also stores
	    // -5.
	    promotion.consumeResult = CommonUtils.parseInt(content, -5);
	    CommonUtils.log("consume finished before interrrupt content = " + content);
	  }
  
	  @Override
	  public final void onFailure(int statuscode) {
	    promotion.consumeResult = -5;
	    CommonUtils.log("consumeFailed before interrrupt + statuscode = " + statuscode);
	  }
	}
}

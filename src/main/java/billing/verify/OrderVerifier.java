/*
 * Verifies one purchase at a time against a backend. verifyPurchase stores the order and
 * sendVerifyRequest posts it as an AES-encrypted JSON body, falling back once to retryVerifySend
 * if the network call fails. Both response handlers decrypt the reply, copy server data into the
 * order and pass the code to updateOrderState, which finds the order by purchase token and reports
 * to the listener. A code of 100 makes startCheckOrder schedule checkOrders three seconds later,
 * which resends pending orders, so polling repeats until a final code arrives or the max verify
 * time passes. init must run first, because the request reads its device and app fields from
 * AppConfig.
 */
package billing.verify;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import billing.verify.config.AppConfig;
import billing.verify.appinfo.AdjustTracker;
import billing.verify.appinfo.VersionUtil;
import billing.verify.crypto.AesCrypto;
import billing.verify.net.HttpCallback;
import billing.verify.net.HttpClient;
import billing.verify.net.HttpError;
import app.report.http.HttpResponse;
import billing.verify.util.BillingLogger;
import billing.verify.util.GaidFetcher;
import billing.verify.util.TaskScheduler;

public class OrderVerifier {

	/**
	 * checkOrders and updateOrderState only touch orders whose billingResponse equals this value.
	 */
	public static int purchaseCode;

	private static final OrderVerifier instance = new OrderVerifier();

	/**
	 * The pattern puts a literal Z after the seconds and then the numeric zone offset.
	 * verifyPurchase formats localTime with it and isWithinMaxVerifyTime parses it back with the
	 * same pattern.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'Z");
	private VerifyListener verifyListener = null;
	/**
	 * Holds at most one order, since verifyPurchase clears it before adding.
	 */
	private ArrayList<PurchaseOrder> orders = null;
	/**
	 * Set by startCheckOrder and cleared by checkOrders, so at most one check is waiting at a
	 * time.
	 */
	private boolean onCheckingOrder = false;

	private OrderVerifier() {}

	/**
	 * Resends every order still at code 100 whose billingResponse matches purchaseCode. Clearing
	 * onCheckingOrder afterwards lets the next 100 reply schedule another round.
	 */
	private void checkOrders() {
		log("[checkOrder] ");
		if (orders == null) {
			log("[checkOrder] orders == null");
			return;
		}

		for (PurchaseOrder order : orders)
		{
			if (order.billingResponse == purchaseCode)
			{
				if (order.responseCode == 100)
				{
					log("[checkOrder] -> send - orderId: " + order.orderId);
					sendVerifyRequest(order);
				}
			}
		}
		onCheckingOrder = false;
	}

	public static OrderVerifier getInstance() {
		return instance;
	}

	/**
	 * Adds a 3000 ms margin to the time since the order's localTime and compares the sum with the
	 * configured maximum. With a 60000 ms maximum, 58000 ms elapsed gives 61000 and counts as
	 * timed out. An unparsable localTime leaves the result true.
	 */
	private boolean isWithinMaxVerifyTime(final PurchaseOrder order) {
		boolean isNotTimeOut = true;
		try {
			long localTime = dateFormat.parse(order.localTime).getTime();
			if (System.currentTimeMillis() - localTime + 3000 > VerifyConfig.getMaxVerifyTime())
			{
				isNotTimeOut = false;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return isNotTimeOut;
	}

	private void log(String msg) {
		BillingLogger.log("SDK_Kestrel_VerifyHelper", msg);
	}

	/**
	 *
	 * @param order 需要验证的订单
	 */
	private void sendVerifyRequest(final PurchaseOrder order) {
		if (order == null) return;
		try {
			// The fields are serialized to JSON, encrypted whole and sent as the single sign
			// field. In-app orders carry the id under productId and all other types under
			// subscriptionId.
			JSONObject object = new JSONObject();
			object.put("orderId", order.orderId);
			object.put("packageName", order.packageName);
			object.put("purchaseTime", order.purchaseTime);
			object.put("purchaseToken", order.purchaseToken);

			if (VerifyConfig.TYPE_INAPP.equals(order.productType)) {
				object.put("productId", order.productId);
			} else {
				object.put("subscriptionId", order.productId);
			}

			object.put("billingResponse", order.billingResponse);
			object.put("localTime", order.localTime);
			object.put("expandInfo", order.expandInfo);
			object.put("appVersion", AppConfig.appVersion);
			object.put("sdkVersion", VerifyConfig.getSdkVersion());

			//价格
			object.put("price", order.price);
			object.put("priceAmountMicros", order.priceAmountMicros);
			object.put("priceCurrencyCode", order.priceCurrencyCode);
			//验证平台
			object.put("platform", AppConfig.platform);
			//客户gaid
			object.put("gaid", AppConfig.gaid);
			//adjust
			object.put("adjust_id", AdjustTracker.getAdjustId());
			object.put("fineboost_id", "");
			//客户os版本
			object.put("osv", AppConfig.osVersion);
			//客户设备型号
			object.put("model", AppConfig.model);

			//语言和国家
			object.put("language", AppConfig.language);
			object.put("country", AppConfig.country);

			String content = object.toString();
			log("--- send request: " + content);
			String sign = AesCrypto.encrypt(content);
			JSONObject params = new JSONObject();
			params.put("sign", sign);

			String url;
			// Only subscriptions use the subscription URL; any other type goes to the in-app URL.
			if (VerifyConfig.TYPE_SUBS.equals(order.productType) ) {
				url = AppConfig.verifySubsUrl;
			} else {
				url = AppConfig.verifyUrl;
			}
			final JSONObject finalParams = params;
			HttpClient.post(url, params.toString(), new HttpCallback() {
				@Override
				public void onResponse(HttpResponse response) {
                    try {
                        // responseState stays -1 unless a 200 reply carries data, so for other
                        // codes updateOrderState leaves verifyState unset.
                        int responseState = -1;
                        String respContent = new String(response.body, "utf-8");
                        respContent = AesCrypto.decrypt(respContent);
                        log("[send] respContent==>" + respContent);
                        JSONObject jsonObject = new JSONObject(respContent);
                        int code = jsonObject.optInt("code");
						String newOrderId = order.orderId;
						String purchaseToken = order.purchaseToken;
                        if (code == 200) {
                            JSONObject dataObj = jsonObject.optJSONObject("data");
                            if (dataObj != null)
							{
								// The server may replace the purchase token, and the returned one
								// is the key updateOrderState uses to find the order. purchaseType
								// defaults to 2, and consumptionState defaults to 1 when
								// auto-consume is on and to 0 otherwise.
								newOrderId = dataObj.optString("orderId", newOrderId);
								purchaseToken = dataObj.optString("purchaseToken", purchaseToken);
                                responseState = dataObj.optInt("purchaseState");
                                order.purchaseType = dataObj.optInt("purchaseType", 2);
                                if (VerifyConfig.TYPE_INAPP.equals(order.productType)) {
                                    order.consumptionState = dataObj.optInt("consumptionState", VerifyConfig.isAutoConsume() ? 1 : 0);
                                } else {
                                    order.startTimeMillis = dataObj.optLong("startTimeMillis");
                                    order.expiryTimeMillis2 = dataObj.optLong("expiryTimeMillis");
                                    order.serverTimeMillis = dataObj.optLong("serverTimeMillis");
                                    order.autoRenewing = dataObj.optBoolean("autoRenewing");
                                }
                            }
                        } else {
                            String msg = jsonObject.optString("msg");
                            log("[onResponse] code==>" + code + " , msg==>" + msg
                                    + ", next will check order again with google");
                        }
                        updateOrderState(purchaseToken, code, responseState);
                    } catch (Exception e) {
                        // Any failure in decoding, decryption or parsing reports 203 instead of
                        // updating state.
                        e.printStackTrace();
                        if (verifyListener != null) {
                            verifyListener.onVerifyError(203, order);
                        }
                    }
				}

				@Override
				public void onFailure(HttpError error, IOException e) {
					e.printStackTrace();
					log("[onFailure]: " + e.getMessage());
					// The same encrypted body is resent once to the retry URL. retryVerifySend
					// does not retry again but reports 204.
					retryVerifySend(order, finalParams.toString());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startCheckOrder() {
		if (onCheckingOrder)
		{
			log("[startCheckOrder] onCheckingOrder is true, return");
			return;
		}
		onCheckingOrder = true;
		log("[startCheckOrder]");
		TaskScheduler.getInstance().schedule(new Runnable() {
			@Override
			public void run() {
				log("[scheduleTask] to checkOrder -->");
				OrderVerifier.this.checkOrders();
			}
		}, 3000);
	}

	//更新订单状态
	private void updateOrderState (final String purchaseToken, final int responseCode, final int purchaseState)
	{
		log("[updateOrderState] purchaseToken: " + purchaseToken + "; responseState: " + responseCode + "; purchaseState: " + purchaseState);
		if (orders == null) {
			log("[updateOrderState] orders == null");
			return;
		}

		for (PurchaseOrder order : orders)
		{
			if (order.billingResponse == purchaseCode && purchaseToken.equals(order.purchaseToken))
			{
				order.responseCode = responseCode;
				//尚未记录验证结果
				boolean hasNotChecked = order.verifyState == -1;
				if (hasNotChecked)
				{
					order.verifyState = purchaseState;
				}
				order.updateTime = System.currentTimeMillis();

				if (order.responseCode == 200) // = 200 验证完成
				{
					if (hasNotChecked)
					{
						// On 200, purchaseState 0 finishes. Any other value, including -1 from a
						// reply without data, is reported as an error carrying code 200.
						if (purchaseState == 0) {
							log("[updateOrderState] onVerifyFinish - " + order.orderId);
							if (verifyListener != null)
							{
								verifyListener.onVerifyFinish(order);
							}
						} else {
							log("[updateOrderState] onVerifyError - " + order.orderId);
							if (verifyListener != null)
							{
								verifyListener.onVerifyError(order.responseCode, order);
							}
						}
					} else
					{
						log("[updateOrderState] hasNotChecked: " + hasNotChecked + " or mVerifyPurchaseListener == null");
					}
				}
				else if (order.responseCode == 100) //正在验证中 = 100
				{
					boolean isNotTimeOut = isWithinMaxVerifyTime(order);
					log("[updateOrderState] hasNotChecked: " + hasNotChecked + "; maxVerifyTime= " + VerifyConfig.getMaxVerifyTime() + "; isNotMax= " + isNotTimeOut);
					//只初始化一次定时查询
					if (hasNotChecked)
					{
						if (isNotTimeOut)
						{
							startCheckOrder();
						}
						else
						{
							//验证超时
							log("[updateOrderState] verify purchase time out, finish verify action!");
							// Past the max verify time the order is closed as code 200 with
							// verifyState 2 and reported as finished. In-app orders are also
							// marked consumed when auto-consume is on.
							order.responseCode = 200;
							order.verifyState = 2;
							if (VerifyConfig.TYPE_INAPP.equals(order.productType) && VerifyConfig.isAutoConsume()) {
								order.consumptionState = 1;
							}
							if (verifyListener != null)
							{
								verifyListener.onVerifyFinish(order);
							}
						}
					}
				}
				else if (order.responseCode == 500) //验证完成(success)
				{
					// Code 500 is reported as finished; any other code is reported as an error
					// carrying that code.
					if (verifyListener != null)
					{
						verifyListener.onVerifyFinish(order);
					}
				}
				else
				{
					if (verifyListener != null)
					{
						verifyListener.onVerifyError(order.responseCode, order);
					}
				}
			}
		}
	}

	//SDK的初始化
	public void init(Context context) {
		// The advertising id arrives through a callback, so requests sent before it fires carry
		// the previous AppConfig.gaid.
		AppConfig.platform = "1";
		AppConfig.language = Locale.getDefault().getLanguage();
		AppConfig.country = Locale.getDefault().getCountry();
		AppConfig.osVersion = Build.VERSION.RELEASE;
		AppConfig.model = Build.MODEL;
		AppConfig.packageName = context.getPackageName();
		AppConfig.appVersion = VersionUtil.getAppVersion(context);
		try {
			GaidFetcher.fetch(context.getApplicationContext(), new GaidFetcher.GaidCallback() {
				@Override
				public void onGaid(String gaid) {
					AppConfig.gaid = gaid;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	//重发验证请求
	public void retryVerifySend(final PurchaseOrder order, String requestBody) {
		// requestBody is already the encrypted sign wrapper. The reply is handled as on the first
		// attempt, except that purchaseType is not read.
		String url;
		if (VerifyConfig.TYPE_SUBS.equals(order.productType))
		{
			url = AppConfig.retryVerifySubsUrl;
		}
		else
		{
			url = AppConfig.retryVerifyUrl;
		}
		HttpClient.post(url, requestBody, new HttpCallback() {
			@Override
			public void onResponse(HttpResponse response) {
				try {
					int responseState = -1;
					String respContent = new String(response.body, "utf-8");
					respContent = AesCrypto.decrypt(respContent);
					log("[retryVerifySend] respContent==>" + respContent);
					JSONObject jsonObject = new JSONObject(respContent);
					int code = jsonObject.optInt("code");
					String newOrderId = order.orderId;
					String purchaseToken = order.purchaseToken;
					if (code == 200) {
						JSONObject dataObj = jsonObject.optJSONObject("data");
						if (dataObj != null)
						{
							newOrderId = dataObj.optString("orderId",newOrderId);
							purchaseToken = dataObj.optString("purchaseToken", purchaseToken);
							responseState = dataObj.optInt("purchaseState");
							if (VerifyConfig.TYPE_INAPP.equals(order.productType)) {
								order.consumptionState = dataObj.optInt("consumptionState", VerifyConfig.isAutoConsume() ? 1 : 0);
							} else {
								order.startTimeMillis = dataObj.optLong("startTimeMillis");
								order.expiryTimeMillis2 = dataObj.optLong("expiryTimeMillis");
								order.serverTimeMillis = dataObj.optLong("serverTimeMillis");
								order.autoRenewing = dataObj.optBoolean("autoRenewing");
							}
						}
					} else {
						String msg = jsonObject.optString("msg");
						log("retryVerifySend[onResponse] code==>" + code + " , msg==>" + msg
								+ ", next will check order again with google");
					}
					updateOrderState(purchaseToken, code, responseState);
				} catch (Exception e) {
					e.printStackTrace();
					if (verifyListener != null) {
						verifyListener.onVerifyError(203, order);
					}
				}
			}

			@Override
			public void onFailure(HttpError error, IOException e) {
				e.printStackTrace();
				log("retryVerifySend[onFailure]: " + e.getMessage());
				if (verifyListener != null) {
					verifyListener.onVerifyError(204, order);
				}
			}
		});
	}

	public void setVerifyListener(VerifyListener listener) {
		this.verifyListener = listener;
	}

	public void verifyPurchase(int src, String productType, String productId, String price, long priceAmountMicros, String priceCurrencyCode,
							   String orderId, String purchaseToken, long purchaseTime, String expandInfo) {
		log("[verifyPurchase] 发起订单验证purchaseCode: " + src);
		// Any earlier order is dropped, so only the latest purchase is tracked and polled.
		if (orders != null && orders.size() != 0)
		{
			orders.clear();
		}
		else
		{
			orders = new ArrayList<PurchaseOrder>();
		}
		PurchaseOrder order = new PurchaseOrder();
		order.productType = productType;
		order.productId = productId;
		order.price = price;
		order.priceAmountMicros = priceAmountMicros;
		order.priceCurrencyCode = priceCurrencyCode;
		order.orderId = orderId;
		order.packageName = AppConfig.packageName;
		order.purchaseTime = purchaseTime;
		order.purchaseToken = purchaseToken;
		order.billingResponse = src;
		order.localTime = dateFormat.format(new Date());
		if (VerifyConfig.isAutoConsume())
		{
		}
		// expandInfo is cut to its first 50 characters; null or empty input keeps the empty
		// default.
		if (!TextUtils.isEmpty(expandInfo))
		{
			if (expandInfo.length() > 50)
			{
				order.expandInfo = expandInfo.substring(0,50);
			}
			else
			{
				order.expandInfo = expandInfo;
			}
		}

		orders.add(order);
		sendVerifyRequest(order);
	}

	public static interface VerifyListener {
		public void onVerifyFinish(PurchaseOrder order);

		public void onVerifyError(int errCode, PurchaseOrder order);
	}
}

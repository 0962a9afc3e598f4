/*
 * Hosts the booking web page in a WebView and gets the login token that the page URL needs.
 * onCreate configures the WebView and listeners and fills the app info text. It hooks the database
 * sync to a UI refresh, exposes a JavaScript bridge once storage permission is granted, and shows
 * the wait dialog, which also starts a background BookingTask. requestLoginToken sends the login
 * call through a cached Retrofit instance, and LoginCallback either stores the token and loads the
 * URL or retries by calling requestLoginToken again. ContactAdapter builds a list with a header
 * row, one row per contact and a footer row.
 */
package com.ut.dr.wai.ui.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ut.dr.wai.DrWaiApplication;
import com.ut.dr.wai.R;
import com.ut.dr.wai.data.model.RetroGetslotToken;
import com.ut.dr.wai.network.GetslotDataService;

import java.io.File;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import booking.BookingOptionClickListener;
import ui.booking.BookingSideBarClickListener;
import ui.booking.WebAppInterface;
import booking.BookingTask;

import app.db.DatabaseHelper;

import app.font.FontConfig;

import app.imageload.DismissActivityListener;
import app.imageload.DismissDialogListener;
import app.imageload.OtpManager;
import imageload.PaymentResultListener;
import app.imageload.SelectionListener;
import app.imageload.ViewClickHandler;

import helpers.UiHelper;

import app.login.listeners.ActionClickListener;
import app.login.listeners.PaymentWebViewClient;

import okhttp3.RequestBody;

import kotlin.text.StringsKt;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import app.support.AppHelper;

public final class BookingSiteActivity extends AppCompatActivity implements SelectionListener, PaymentResultListener {
	/**
	 * Maps a view id to its view; filled only by findViewCached.
	 */
	@NonNull
	@SuppressWarnings("UseSparseArrays")
	public LinkedHashMap<Integer,View> viewCache = new LinkedHashMap<>();
	public static final int DEFAULT_INDEX = 0;
	/**
	 * Matched in onActivityResult to handle the result from the booking website.
	 */
	public final int bookingRequestCode = 1;
	@NonNull
	public String baseUrl = "";
	/**
	 * Empty until LoginCallback gets a non-empty token; onPaymentDialogResult reuses it.
	 */
	@NonNull
	public String loginToken = "";
	@Nullable
	public OtpManager fileController = null;
	/**
	 * Created once by showWaitDialog and shown again on later calls instead of being rebuilt.
	 */
	@Nullable
	public AlertDialog progressDialog = null;


	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booking);

		// Must be set before anything else here, because later steps read it through
		// Objects.requireNonNull.
		fileController = DrWaiApplication.fileControllerProvider.getFileController(this);

		baseUrl = getResources().getString(R.string.appointment_link);

		final WebSettings webSettings = ((WebView)findViewCached(R.id.BookingWebV)).getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowContentAccess(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(true);
		((WebView)findViewCached(R.id.BookingWebV)).setWebViewClient(new PaymentWebViewClient(this,this));

		((ImageView)findViewCached(R.id.BookingImgOption)).setOnClickListener(new ViewClickHandler(this,1));

		((RelativeLayout)findViewCached(R.id.BookingRlOptMain)).setOnClickListener(BookingOptionClickListener.INSTANCE);
		((ListView)findViewCached(R.id.BookingLstContent)).setOnItemClickListener(new BookingSideBarClickListener(this));

		((TextView)findViewCached(R.id.BookingLblAppInfo)).setTypeface(Objects.requireNonNull(fileController).typeface);

		// fill the placeholders of the app info text with version, app name and current year
		final String appName = getResources().getString(R.string.app_name);
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		final String appInfo = getResources().getString(R.string.appInfoText)
				.replaceAll("~appV~", "1.05")
				.replaceAll("~cpOwner~", appName)
				.replaceAll("~YYYY~", String.valueOf(calendar.get(Calendar.YEAR)));
		((TextView)findViewCached(R.id.BookingLblAppInfo)).setText(FontConfig.fontSpaceCorrect(appInfo));

		// Posts BookingTask mode 1 to the main thread after a 100 ms delay.
		refreshUi();

		// Replaces the settings store's database with one whose sync callback refreshes this
		// screen.
		Objects.requireNonNull(fileController).settingsStore.database = new DatabaseHelper() {
			@Override
			public void onSyncFinished() {
				refreshUi();
			}
		};
		// The bridge is added at once only if permission is already held; otherwise request code 0
		// leads to onRequestPermissionsResult, which adds it on grant.
		if (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			setupJsBridge();
		} else {
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
		}
		// Besides showing the dialog, this starts BookingTask mode 0 on a new thread.
		showWaitDialog();
	}
	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The companyID resource must hold a decimal integer, or parseInt throws; this code is
		// tested before bookingRequestCode, so it wins if the two values are equal.
		final int companyID = Integer.parseInt(getResources().getString(R.string.companyID));
		if(requestCode == companyID) {
			finish();
		}else if(requestCode==bookingRequestCode){
			if(resultCode== RESULT_OK){//نتیجه ارسال یا  بروزرسانی نوبت توسط وب سایت
				((RelativeLayout)findViewCached(R.id.BookingRlOptMain)).setVisibility(View.GONE);
				showWaitDialog();
			}
		}
	}

	@Override
	public final void onBackPressed() {
		// The first back press only closes an open options panel; the exit prompt appears only
		// when the panel is not visible.
		if (((RelativeLayout)findViewCached(R.id.BookingRlOptMain)).getVisibility() == View.VISIBLE){
			((RelativeLayout)findViewCached(R.id.BookingRlOptMain)).setVisibility(View.GONE);
		}else {
			// The returned instance is unused; the call only creates the shared OtpManager if it
			// does not exist yet.
			DrWaiApplication.fileControllerProvider.getFileController(this);

			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setMessage("Are you sure you want to exit?").setCancelable(false)
					.setPositiveButton("Yes", new DismissActivityListener(this))
					.setNegativeButton("No", DismissDialogListener.instance);
			final AlertDialog aDialog = alertDialogBuilder.create();
			aDialog.show();

		}
	}
	@Override
	public final void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
		AppHelper.checkParameterNotNull(permissions, "permissions");
		AppHelper.checkParameterNotNull(grantResults,"grantResults");
		final int externalStorage = 0;
		// Code 0 matches the request made in onCreate; only the first result is checked because
		// one permission was requested.
		if(requestCode==externalStorage && grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
			setupJsBridge();
		}
	}
	@Override
	public final void select(final int options) {
		final String message;
		final int resultCode;
		// Option 4 maps to the payment-app message with result code 1, and any other value maps to
		// code 2.
		if(options==4){//وضعیت پیغام خطا
			message = getResources().getString(R.string.paymentAppNotInstalledText);
			resultCode = 1;
		}else{
			message = getResources().getString(R.string.appNotInstalledText);
			resultCode = 2;
		}
		UiHelper.showMessage(this,message,resultCode,this);
	}
	@Override
	public final void onPaymentDialogResult(final int resultCode) {
		// Only code 1 reloads the page, using whatever token is stored, which is still empty if no
		// login has succeeded.
		if(resultCode==1) {
			loadBookingUrl(loginToken);
		}
	}

	@SuppressWarnings("SameParameterValue")
	public final View findViewCached(int viewId){
		View viewNeeded = viewCache.get(viewId);
		if (viewNeeded == null) {
			viewNeeded = findViewById(viewId);
			if (viewNeeded != null)
				viewCache.put(viewId, viewNeeded);
		}
		return viewNeeded;
	}
	public final void setupJsBridge(){
		// The folder path is DCIM/<app name>/ under external storage; the result of mkdirs is
		// ignored, so the bridge is added even if creation failed.
		final String folderPath = Environment.getExternalStorageDirectory() + "/DCIM/" + getResources().getString(R.string.app_name) + "/";
		final File vFolder = new File(folderPath);
		if (!vFolder.exists()) {
			//noinspection ResultOfMethodCallIgnored
			vFolder.mkdirs();
		}
		((WebView)findViewCached(R.id.BookingWebV)).addJavascriptInterface(new WebAppInterface(this, folderPath, Objects.requireNonNull(fileController)), "Android");
	}
	public final void refreshUi(){
		// Posting through the main looper lets callers on any thread, such as the sync callback,
		// refresh the UI.
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new BookingTask(this,1), 100);
	}
	public final void loadBookingUrl(@NonNull final String _token) {
		// With base B, parameter name P and token T this gives B?editable=0&no-banner&android&P=T;
		// the token is appended without URL encoding.
		final String url = (baseUrl + "?editable=0&no-banner&android&" + getResources().getString(R.string.urlParam_token) + "=" + _token);
		((WebView)findViewCached(R.id.BookingWebV)).loadUrl(url);
	}
	public final void showWaitDialog() {
		// The dialog is touched only while the activity is not finishing, but the background task
		// below starts in every case.
		if (!isFinishing()) {
			if(progressDialog == null) {
				// Created through the OtpManager with the first PleaseWait label, then kept for
				// reuse.
				progressDialog = (AlertDialog) Objects.requireNonNull(fileController).showWaitDialog(this, getResources().getStringArray(R.array.PleaseWaitLabels)[0]);
			}else if(!progressDialog.isShowing()){
				progressDialog.show();
			}
		}
		new Thread(new BookingTask(this,0)).start();
	}
	public final void hideWaitDialog() {
		// Once finishing, the dialog is left as it is.
		if(isFinishing()){
			return;
		}
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}

	/**
	 * Row layout: position 0 is a header, positions 1 to n show contacts[0] to contacts[n-1], and
	 * position n+1 is a footer. Example: 3 contacts give getCount 5, positions 1 to 3 are contacts
	 * and position 4 is the footer.
	 */
	public final class ContactAdapter extends BaseAdapter {
		public static final int ZERO_INDEX = 0;
		@Nullable
		public final Vector<String[]> contacts;

		/**
		 * Example: scaledDensity 2.625 rounds up to 3, giving a height of 3 * 90 = 270.
		 */
		public final int itemHeight;

		public ContactAdapter(@Nullable Vector<String[]> _contacts) {
			contacts = _contacts;
			final DisplayMetrics dm = Objects.requireNonNull(fileController).context.getResources().getDisplayMetrics();
			final double density = Math.ceil(dm.scaledDensity);
			itemHeight = ((int) density) * 90;
		}

		@Override
		public int getCount() {
			// A null vector yields just the header row; otherwise the header and footer add 2
			// rows.
			return (contacts == null) ? 1 : contacts.size() + 2;
		}

		@NonNull
		@Override
		public Object getItem(final int i) {
			// Shifts the position by one because of the header, so only positions 1 to n map to
			// entries.
			return (contacts == null) ? new String[0] : contacts.get(i - 1);
		}

		@Override
		public long getItemId(final int i) {
			return i;
		}

		@NonNull
		@SuppressLint("InflateParams")
		@Override
		public View getView(final int _pos, @Nullable View _convertView, final ViewGroup parent) {
			// A recycled view keeps the listeners and WebView settings from its first setup, so
			// the setup below runs only for new inflations.
			View v = _convertView;

			// If the row view does not exist yet, inflate and set it up.
			if (_convertView == null) {
				// inflate UI from XML file
				v = getLayoutInflater().inflate(R.layout.contact_item, parent, false);

                //noinspection ConstantConditions
                ((Button)v.findViewById(R.id.ContactItemBtnLoc)).setTypeface(Objects.requireNonNull(fileController).typeface);

				WebView webView = (WebView) v.findViewById(R.id.ContactItemWebVDesc);
				webView.setVerticalScrollBarEnabled(false);
				webView.setVerticalFadingEdgeEnabled(false);
				webView.setHorizontalScrollBarEnabled(false);
				webView.setHorizontalFadingEdgeEnabled(false);
				webView.setWebViewClient(new PaymentWebViewClient(BookingSiteActivity.this,BookingSiteActivity.this));
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setDefaultTextEncodingName("utf-8");
				((Button)v.findViewById(R.id.ContactItemBtnLoc)).setOnClickListener(new ActionClickListener(BookingSiteActivity.this, 2));
			}

			// set value into textview
			TextView textTitle = (TextView)v.findViewById(R.id.ContactItemLblTitle);
			WebView webView = (WebView)v.findViewById(R.id.ContactItemWebVDesc);
			Button buttonMap = (Button)v.findViewById(R.id.ContactItemBtnLoc);
			// Header row: shows the account text and hides the description and map button that a
			// recycled row may have shown.
			if(_pos==0){
				textTitle.setText(FontConfig.fontSpaceCorrect(getResources().getString(R.string.regAccText)));
				webView.setVisibility(View.GONE);
				buttonMap.setVisibility(View.GONE);
			}else if(_pos<getCount()-1){
				// Contact rows use fields 1 (title), 5 (body HTML), 3 (latitude) and 4 (longitude)
				// of each String array.
				final int pos = _pos-1;
				textTitle.setText(FontConfig.fontSpaceCorrect((Objects.requireNonNull(contacts).get(pos))[1]));
				final OtpManager controller = Objects.requireNonNull(fileController);
				final String bodyText = contacts.get(pos)[5];
				// put the body text into the html template in place of every placeholder, ignoring case
				final String placeHolder = controller.context.getResources().getString(R.string.htmlBodyReplaceString);
				// Every occurrence of the placeholder, in any letter case, is replaced with the
				// body text.
				final String html = StringsKt.replace(controller.htmlTemplate, placeHolder, bodyText, true);
				webView.setVisibility(View.VISIBLE);
				webView.loadDataWithBaseURL("", html, getResources().getString(R.string.htmlMimeType), getResources().getString(R.string.htmlEncoding), "");
				// The scale is truncated to an int, so a scale of 1.0 and itemHeight 270 give an
				// initial scale of 270.
				int scale = (int) webView.getScaleX();
				webView.setInitialScale(itemHeight * scale);
				final double latitude = Double.parseDouble(contacts.get(pos)[3]);
				final double longitude = Double.parseDouble(contacts.get(pos)[4]);
				// The map button appears only when both coordinates are above zero, and its tag
				// carries the whole contact row for the click listener; a non-numeric field makes
				// parseDouble throw.
				if(latitude>0 && longitude>0) {
					buttonMap.setTag(contacts.get(pos));
					buttonMap.setVisibility(View.VISIBLE);
				}else{
					buttonMap.setVisibility(View.GONE);
				}
			}else{
				// Footer row: shows the how-to text with the extra views hidden.
				textTitle.setText(FontConfig.fontSpaceCorrect(getResources().getString(R.string.howToSplashText)));
				webView.setVisibility(View.GONE);
				buttonMap.setVisibility(View.GONE);
			}
			return v;
		}
	}
	/**
	 * Keeps the original headers and body so that each retry sends the same request again.
	 */
	public static final class LoginCallback implements Callback<RetroGetslotToken>{
		/**
		 * When true, failed calls are retried and the customer status is saved once the flow ends.
		 */
		private final boolean retryOnFailure;
		private final int attempt;
		private final int maxAttempts;
		private final BookingSiteActivity activity;
		@NonNull
		private final Map<String,String> headers;
		@NonNull
		private final RequestBody request;
		public LoginCallback(boolean retryOnFailure, int attempt, int maxAttempts, BookingSiteActivity activity, @NonNull Map<String, String> headers, @NonNull RequestBody request) {
			this.retryOnFailure = retryOnFailure;
			this.attempt = attempt;
			this.maxAttempts = maxAttempts;
			this.activity = activity;
			this.headers = headers;
			this.request = request;
		}

		@Override
		public final void onResponse(final Call<RetroGetslotToken> call, final Response<RetroGetslotToken> response) {
			AppHelper.checkParameterNotNull(call,"call");
			AppHelper.checkParameterNotNull(response,"response");
			// Only HTTP 200 counts as success; any other code, including other 2xx codes, goes to
			// the error branch.
			if (response.code() == 200) {
				activity.hideWaitDialog();
				if (retryOnFailure) {//ثبت کاربر پس از تلاش مجدد
					Objects.requireNonNull(activity.fileController).saveCustomerStatus(activity.getResources().getInteger(R.integer.apiExistCustomer));
				}
				final RetroGetslotToken resource = response.body();
				if (resource == null) { // [error]  null response
					Toast.makeText(activity, "Error " + response.code(), Toast.LENGTH_SHORT).show();
					return;
				}
				// An empty token leaves loginToken unchanged and loads nothing.
				if (resource.getToken().length() > 0) {
					// token get successful
					activity.loginToken = resource.getToken();
					activity.loadBookingUrl(activity.loginToken);
				} else { // [error]  null token
					Toast.makeText(activity, "Login Error", Toast.LENGTH_SHORT).show();
				}
			} else {// [error] api error
				if (retryOnFailure) {
					// Example: starting at attempt 1 with maxAttempts 3, failures retry with
					// attempts 2, 3 and 4, and attempt 4 stops, so at most four calls are made.
					if (attempt <= maxAttempts) {
						// اگر خطای سرویس داشت و پارامتر تکرار برابر تروریو بود دوباره تلاش کند و محدودیتی برای افزایش
						// محدودیت های که در متغیر مشخص شده
						activity.requestLoginToken(headers, request, retryOnFailure, maxAttempts, attempt + 1);
						return;
					}
				}
				// Reached when retries are off or used up; the dialog is hidden and, with retries
				// on, the status is saved even though login failed.
				activity.hideWaitDialog();
				if(retryOnFailure) {
					Objects.requireNonNull(activity.fileController).saveCustomerStatus(activity.getResources().getInteger(R.integer.apiExistCustomer));
				}
			}
		}

		@Override
		public final void onFailure(final Call<RetroGetslotToken> call, final Throwable t) {
			AppHelper.checkParameterNotNull(call,"call");
			AppHelper.checkParameterNotNull(t,"t");
			// Network failures follow the same retry limit as error responses.
			if (retryOnFailure && attempt <= maxAttempts) {
				activity.requestLoginToken(headers, request, retryOnFailure, maxAttempts, attempt + 1);
				return;
			}
			activity.hideWaitDialog();
			if(retryOnFailure){
				Objects.requireNonNull(activity.fileController).saveCustomerStatus(activity.getResources().getInteger(R.integer.apiExistCustomer));
			}
			// Prints the failure to standard output, then shows the no-connection text to the
			// user.
			final String error = "Retrofit fail >> " + t.getMessage();
			System.out.println(error);
			Toast.makeText(activity, activity.getResources().getString(R.string.noConnectionText), Toast.LENGTH_SHORT).show();
		}
	}

	public final void requestLoginToken(@NonNull Map<String, String> headers, @NonNull RequestBody request,final boolean retryOnFailure, int maxAttempts, int attempt){
		String baseURL = this.baseUrl;
		AppHelper.checkParameterNotNull(baseURL,"baseURL");
		// The Retrofit instance is built once with the base URL of the first caller and reused
		// after that, even if baseUrl later differs.
		if (AppHelper.retrofit == null) {
			AppHelper.retrofit = new Retrofit.Builder()
					.baseUrl(baseURL)
					.callbackExecutor(ContextCompat.getMainExecutor(this))
					.addConverterFactory(GsonConverterFactory.create())
					.build();
		}
		final GetslotDataService getslotApi = AppHelper.retrofit.create(GetslotDataService.class);
		Call<RetroGetslotToken> call = getslotApi.getLoginToken(headers, request);
		// Each attempt makes a new call and a new callback that carries the attempt number
		// forward.
		call.enqueue(new LoginCallback(retryOnFailure, attempt, maxAttempts, this, headers, request));
	}
}

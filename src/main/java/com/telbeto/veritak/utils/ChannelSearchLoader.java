package com.telbeto.veritak.utils;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.callbacks.MessagesListener;
import com.telbeto.veritak.models.ContactDetails;
import com.telbeto.veritak.receivers.TextSearchController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelSearchLoader {
	public DeviceRegistrationRequest appSettings = LKApp.instance.session;
	public AsyncTask task = null;
	public int page;
	public View progressView;
	public ProgressDialog progressDialog;
	public String searchText;
	public int category;
	public MessagesListener listener;

	public void startSearch(int page, View progressView, String searchText, int category, MessagesListener listener, ProgressDialog progress){
		this.page = page;
		this.progressView = progressView;
		this.searchText = searchText;
		this.category = category;
		this.listener = listener;
		this.progressDialog = progress; 
		if(task != null){
			task.cancel(true);
		}
		task = null;
		if(Build.VERSION.SDK_INT >= 11)
			task = new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task = new SearchTask().execute();
	}
	class SearchTask extends AsyncTask<Void, Void, ArrayList<ContactDetails>>{
		public ArrayList<ContactDetails> results = new ArrayList<ContactDetails>();
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if(progressView != null)
				progressView.setVisibility(View.GONE);
			if(progressDialog != null)
				progressDialog.dismiss();
		}
		private ContactDetails parseChannel(JSONObject obj) throws JSONException{
			long chid = obj.getLong("cid");
			String chhandle = obj.getString("ch");
			String chname = obj.getString("cnm");
			String chdesc = obj.getString("cd");
			int fans = obj.getInt("sc");
			String chlogo = obj.getString("logo");
			int ismvr = obj.getInt("mvr");
			int subscribtype = obj.getInt("sar");
			String pwd = obj.getString("pwd");
			int status = obj.getInt("issub");
			int chauthortype = obj.getInt("authtyp");
			int totalRecords = obj.getInt("total_records");	
			int hasPWD = obj.getInt("ipass");
			String chcategory = obj.getString("cat");
			String chcategoryicon = obj.getString("caticon");				
			int isLocationReq = obj.getInt("islocr");
			int showsubcount = obj.getInt("hsc");
			int hasIntro = obj.getInt("intro");
			String introtext = obj.getString("intro_details");
			int subscauthortype = obj.getInt("subkasttype");
			int shareable = obj.getInt("isshareable");
			int channeltype = obj.getInt("channeltype");
			int manType = obj.getInt("mandtype");
			int hasGroups = obj.optInt("hasgroups", 0);
			String group_alias = obj.optString("groupalias", "");
			boolean isEmailReq = obj.optInt("isEmailReq", 0) == 1;
			long introFormId = obj.optLong("introformid", 0);
			int reqRegLocation = obj.optInt("reqregintloc", 0);
			int loc = obj.optInt("showlocation", 0);
			return new ContactDetails(chname, chdesc, status, chlogo, chhandle, fans, chid, ismvr, subscribtype, pwd, chauthortype, totalRecords, chcategory,
					hasPWD, chcategoryicon, isLocationReq, showsubcount, "", hasIntro, introtext, subscauthortype,shareable,channeltype, manType, hasGroups, group_alias, isEmailReq, introFormId, reqRegLocation, loc, 0, "");
			
		}
		public ArrayList<ContactDetails> loadFromDatabase(){
			LocalDataStore dstore = new LocalDataStore(LKApp.instance.getApplicationContext());
			Cursor myCursor = dstore.searchChannelsPage(page, searchText, category);
			if(myCursor != null && myCursor.getCount() > 0){
				myCursor.moveToFirst();
				while(true){
					ContactDetails detail = new ContactDetails(myCursor.getString(myCursor.getColumnIndex("ChannelName")), myCursor.getString(myCursor.getColumnIndex("ChannelDesc")), 
							myCursor.getInt(myCursor.getColumnIndex("IsSubscribed")), myCursor.getString(myCursor.getColumnIndex("ChannelLogo")), 
							myCursor.getString(myCursor.getColumnIndex("ChannelHandle")), myCursor.getInt(myCursor.getColumnIndex("TotalSubscriberCount")), 
							myCursor.getLong(myCursor.getColumnIndex("ChannelServerID")), myCursor.getInt(myCursor.getColumnIndex("IsMVR")), 
							myCursor.getInt(myCursor.getColumnIndex("SubscApprovalType")), myCursor.getString(myCursor.getColumnIndex("PWD")), 
							myCursor.getInt(myCursor.getColumnIndex("AuthorType")), myCursor.getCount(), myCursor.getString(myCursor.getColumnIndex("ChannelCategory")), 
							myCursor.getInt(myCursor.getColumnIndex("HasPWD")), myCursor.getString(myCursor.getColumnIndex("ChannelCategoryIcon")), 
							myCursor.getInt(myCursor.getColumnIndex("isLocationReq")), myCursor.getInt(myCursor.getColumnIndex("ShowSubCount")), "", 
							myCursor.getInt(myCursor.getColumnIndex("HasIntro")), myCursor.getString(myCursor.getColumnIndex("IntroText")), 
							myCursor.getInt(myCursor.getColumnIndex("SubscriberAuthorType")), myCursor.getInt(myCursor.getColumnIndex("IsKastShareable")), 
							myCursor.getInt(myCursor.getColumnIndex("ChannelType")), myCursor.getInt(myCursor.getColumnIndex("MandatorySubType")), 
							myCursor.getInt(myCursor.getColumnIndex("HasSubscriptionFilter")), myCursor.getString(myCursor.getColumnIndex("SubscriptionFilterName")), 
							myCursor.getInt(myCursor.getColumnIndex("isEmailReq")) == 1, myCursor.getLong(myCursor.getColumnIndex("ChannelIntroFromId")), 
							myCursor.getInt(myCursor.getColumnIndex("ReqRegularIntervalLoc")), myCursor.getInt(myCursor.getColumnIndex("ShowLocation")), 
							myCursor.getInt(myCursor.getColumnIndex("PreviewContent")), myCursor.getString(myCursor.getColumnIndex("PreviewUrl")));
					this.results.add(detail);
					if(!myCursor.moveToNext()){
						break;
					}
				}
				myCursor.close();
				return this.results;
			}
			else{
				myCursor.close();
				return null;
			}
		}
		@Override
		protected ArrayList<ContactDetails> doInBackground(Void... params) {
			return runByMode(params); 
		}
		@Override
		protected void onPostExecute(ArrayList<ContactDetails> result) {
			
			deliverResults(result);
		}
		protected ArrayList<ContactDetails> runByMode(Void... arg0){
			switch(appSettings.channelSearchMethod){
				case 1:
					return fetchFromServer(arg0);
					
				case 2:
					return loadFromDatabase();
				case 3:
					sendSearchRequest(arg0);
					break;
			}
			return null;
			
		}
		protected void deliverResults(ArrayList<ContactDetails> result){
			super.onPostExecute(result);
			switch(appSettings.channelSearchMethod){
				case 1:
					listener.onMessagesLoaded(result);
					if(progressView != null)
						progressView.setVisibility(View.GONE);
					
					if(progressDialog != null)
						progressDialog.dismiss();
					break;
				case 2:
					listener.onMessagesLoaded(result);
					if(progressView != null)
						progressView.setVisibility(View.GONE);
					
					if(progressDialog != null)
						progressDialog.dismiss();
					break;
			}
		}
		protected ArrayList<ContactDetails> fetchFromServer(Void... Params){
			
        	String deviceIdVal=appSettings.deviceId; 
        	String key=appSettings.deviceKey;
        	String text=searchText;
        	String pageNo=Integer.toString(page);
        	String catId=Integer.toString(category);

			if (!isCancelled()) {
			             HttpClient httpclient=new DefaultHttpClient();
			             HttpPost httppost = new HttpPost(appSettings.urlSearch); // server
			        	 httppost.addHeader("Content-type", "application/x-www-form-urlencoded");
			        	 String cred=appSettings.webUserId+":"+appSettings.webPwd;
			        	 httppost.addHeader("Authorization", "Basic "+ Base64.encodeToString(cred.getBytes(), Base64.NO_WRAP));
				         List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair>();
				         nameValuePairs.add(new BasicNameValuePair("deviceid",deviceIdVal));
				         nameValuePairs.add(new BasicNameValuePair("key",key));
				         nameValuePairs.add(new BasicNameValuePair("pageno",pageNo));
				         nameValuePairs.add(new BasicNameValuePair("searchtxt",text));
				         nameValuePairs.add(new BasicNameValuePair("category",catId));
				         if(appSettings.isLocationVerified == 1){
					         nameValuePairs.add(new BasicNameValuePair("lat",appSettings.locationLat));
					         nameValuePairs.add(new BasicNameValuePair("lon",appSettings.locationLong));
				         }
				         else{
				        	 nameValuePairs.add(new BasicNameValuePair("lat",""));
					         nameValuePairs.add(new BasicNameValuePair("lon",""));
				         }
				         
				         if (!isCancelled()) {
								
								try {
									httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
									if (!isCancelled()) {
										//Execute HTTP Post Request
										HttpResponse response=httpclient.execute(httppost);
										if (!isCancelled()) {
											HttpEntity httpEntity = response.getEntity();
											if (!isCancelled()) {
												InputStream is = httpEntity.getContent();
												if (!isCancelled()) {
													InputStreamReader isr = new InputStreamReader(is);
													BufferedReader bReader = new BufferedReader(isr);
													String line = null;
													StringBuilder sBuilder = new StringBuilder();
													while ((line = bReader.readLine()) != null) {
														sBuilder.append(line);
														if (isCancelled()) {
															break;
														}
													}
			
													String result = sBuilder.toString();
			
													if (!isCancelled()) {
														JSONObject jObj;
														jObj = new JSONObject(result);
														if (!isCancelled()) {
															if (jObj.getInt("StatusValue") == 1 ||  jObj.getInt("StatusValue") == 2) {
																if (isCancelled()) {
																	return null;
																}
																int rec_count = jObj.getInt("TotalRecords");
																
																if(rec_count>0){
																	if (isCancelled()) {
																		return null;
																	}
																	JSONArray jArry=jObj.getJSONArray("Data");
																	if (isCancelled()) {
																		return null;
																	}
																	for(int i=0;i<jArry.length();i++){
																		this.results.add(parseChannel(jArry.getJSONObject(i)));
																		
																		if (isCancelled()) {
																			return null;
																		}
																	}
																}
															}
							
															if (!isCancelled()) {
																return this.results;
															}
														}
													}
												}
											}
										}
									}
								} catch (ClientProtocolException e) {
									
								} catch (IOException | JSONException e) {
									
								}
				         }
				}
			return null;
			
		}
		
		protected void sendSearchRequest(Void... Params){
        	String deviceIdVal=appSettings.deviceId; 
        	String key=appSettings.deviceKey;
        	// user text is escaped so it cannot break out of the request markup
        	String text=searchText != null ? TextUtils.htmlEncode(searchText) : null;
        	String pageNo=Integer.toString(page);
        	String catId=Integer.toString(category);
        	if (!isCancelled()) {
        		String request = "<lkkast><mtype>18</mtype><deviceid>" +deviceIdVal +"</deviceid><key></key><pageno>"+pageNo+"</pageno><searchtxt>"+text+"</searchtxt><category>"+catId+"</category><type>8</type></lkkast>";
				appSettings.sendAckRequest(request,18, "CHANNEL_SEARCH", true, "");
		        }
			
			
		}
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			if(progressView != null)
				progressView.setVisibility(View.VISIBLE);
			
			if(progressDialog != null)
				progressDialog.show();
			
			switch(appSettings.channelSearchMethod){
				case 3:
					TextSearchController controller = new TextSearchController();
					controller.register(listener, progressView, progressDialog);
					break;
			}
		}		
	}
}

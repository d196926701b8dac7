package com.telbeto.veritak.utils;

import android.webkit.JavascriptInterface;

public class JsBridge{
	private JsBridgeListener listener;
	final String logTag = "JSLOG";
	public JsBridge(){
		
	}
	public void setListener(JsBridgeListener list){
		this.listener = list;
	}
	
	public static interface JsBridgeListener{
		public void getUserProfile(String callback, String extra);
		public void loadUserProfileData(String callback, String extra, int option);
		public void onPageLoaded();
		public void onDataLoaded();
		public void submitForm(String input);
		public void submitFormWithKey(String input, String token);
		public void requestLocation();
		public void updateFormStatus(String formId, int status);
		public void openUserProfile();
		public void openChannel(String handle);
		public void openKast(long kastId);
		public void showMessage(String message);
		public void pickMedia(int max, String callback);
		public void pickMediaLimited(int max, String type, int minDimension);
		public void openForm(String form_name, String form_id);
		public void openPaymentGateway(String xml, String type, String background, String success);
		public void addToBag(String extId, String itemId, String price, String urlLink, String objValue);
	}
	
	@JavascriptInterface
	public void getAndroidUserProfile(String callback, String option){
		if(listener != null)
			listener.getUserProfile(callback,option);
	}
	@JavascriptInterface
	public void getAndroidUserProfileData(String callback, String option, int maxdimension){
		if(listener != null)
			listener.loadUserProfileData(callback, option, maxdimension);
	}
	
	@JavascriptInterface
	public void onPageLoadFinish(){
		if(listener != null)
			listener.onPageLoaded();
	}
	@JavascriptInterface
	public void dataLoadComplete(){
		if(listener != null)
			listener.onDataLoaded();
	}
	@JavascriptInterface
	public void submitFormToServer(String inputData){
		if(listener != null)
			listener.submitForm(inputData);
	}
	
	@JavascriptInterface
	public void submitFormToServer(String inputData, String extra){
		if(listener != null)
			listener.submitFormWithKey(inputData, extra);
	}
	
	@JavascriptInterface
	public void updateFormSubmitStatus(String submitId, int stat){
		if(listener != null)
			listener.updateFormStatus(submitId, stat);
	}
	
	@JavascriptInterface
	public void locationRequired(){
		if(listener != null)
			listener.requestLocation();
	}
	
	@JavascriptInterface
	public void openUserProfile(){
		if(listener != null)
			listener.openUserProfile();
	}
	
	@JavascriptInterface
	public void openAndroidChannel(String handle){
		if(listener != null)
			listener.openChannel(handle.replace(" ", "_"));
	}
	
	@JavascriptInterface
	public void openAndroidKast(long kastId){
		if(listener != null)
			listener.openKast(kastId);
	}
	
	@JavascriptInterface
	public void showToast(String text){
		if(listener != null)
			listener.showMessage(text);
	}
	
	@JavascriptInterface
	public void getMediaFromGalery(int countLimit, String callback){
		if(listener != null)
			listener.pickMedia(countLimit,callback);
	}
	@JavascriptInterface
	public void getMediaFromGalery(int type, String mimeFilter, int minDimension){
		if(listener != null)
			listener.pickMediaLimited(type, mimeFilter, minDimension);
	}
	@JavascriptInterface
	public void openAndroidForm(String formName, String formId){
		if(listener != null)
			listener.openForm(formName.replace(" ", "_"), formId);
	}
	@JavascriptInterface
	public void openGateway(String paymentInfo, String currItem, String callbackSuccess, String callbackFailure){
		if(listener != null)
			listener.openPaymentGateway(paymentInfo, currItem, callbackSuccess, callbackFailure);
	}
	@JavascriptInterface
	public void addToShoppingBag(String extId, String itemId, String price, String url, String other){
		if(listener != null)
			listener.addToBag(extId, itemId, price, url, other);
	}
	
}

/*
 * Runs a paged channel search in the background by one of two routes, picked by
 * settings.channelSearchMethod. With method 1 the task posts a form to settings.urlSearch with
 * Basic authentication and parses the JSON reply. It files each channel into the list for its
 * searchtype, and onPostExecute passes those lists to the GroupsListener as rows of three. With
 * method 3, onPreExecute registers a SpecialSearchController with the listener and progress view,
 * and the background step only sends a request through settings.sendAckRequest; this class then
 * neither calls the listener nor hides the view. start resets the lists and cancels any earlier
 * task before it starts a new one.
 */
package com.telbeto.veritak.utils;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.view.View;

import com.telbeto.veritak.callbacks.GroupsListener;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.models.ContactDetails;
import com.telbeto.veritak.models.Triad;
import com.telbeto.veritak.receivers.SpecialSearchController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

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

public class ChannelSearcher {
	/**
	 * Result buckets keyed by searchtype, which start replaces all at once. Only three, four and
	 * six are filled here, so five and seven reach the listener empty.
	 */
	public ArrayList<ContactDetails> typeFourChannels, typeFiveChannels, typeSixChannels, typeSevenChannels,
										typeThreeChannels;
	/**
	 * Most recent task: start and cancel act on it, and onCancelled compares itself against it.
	 */
	public AsyncTask task = null;
	public DeviceRegistrationRequest settings = LKApp.instance.session;
	public int pageNo, searchType;
	public View progressView;
	public GroupsListener listener;
	public int mode = 0;
	
	// Groups the channels into rows of three
	public ArrayList<Triad> toRows(ArrayList<ContactDetails> channels) {
		// Groups channels left to right in threes. Seven channels give three triads, and the last
		// one holds only its first slot.
		ArrayList<Triad> groupsArray = new ArrayList<Triad>();

		Triad triad = new Triad(null, null, null);
		int triadIndex = 1;
		for (int j = 0; j < channels.size(); j++) {

			switch (triadIndex) {
			case 1:
				triad = new Triad(null, null, null);
				groupsArray.add(triad);
				triad.first = channels.get(j);
				triadIndex++;
				break;
			case 2:
				triad.second = channels.get(j);
				triadIndex++;
				break;
			case 3:
				triad.third = channels.get(j);
				triadIndex = 1;
				break;
			}

		}

		return groupsArray;
	}
	
	/**
	 * Must be called on the main thread, since it starts an AsyncTask.
	 */
	public void start(int pageNo, int searchType, View progressView, GroupsListener listener, int mode) {
		typeFourChannels = new ArrayList<ContactDetails>();
		typeFiveChannels = new ArrayList<ContactDetails>();
		typeSixChannels = new ArrayList<ContactDetails>();
		typeSevenChannels = new ArrayList<ContactDetails>();
		typeThreeChannels = new ArrayList<ContactDetails>();
		
		
		this.mode  = mode;
		this.pageNo = pageNo;
		this.searchType = searchType;
		this.progressView = progressView;
		this.listener = listener;
		
		// Cancelling first stops the old task from delivering results to the listener once the new
		// search is under way.
		if (task != null) {
			task.cancel(true);
		}
		task = null;
		// executeOnExecutor exists from API 11; older platforms fall back to the serial execute().
		if (Build.VERSION.SDK_INT >= 11) {
			task = new ChannelSearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task = new ChannelSearchTask().execute();
		}
	}
	
	/**
	 * Returns true when there is no task or it is already cancelled, and otherwise the result of
	 * cancel(true). Because task is left unchanged, that task's onCancelled sees itself as current
	 * and hides the progress view.
	 */
	public boolean cancel() {
		if (task != null && !task.isCancelled()) {
			return task.cancel(true);
		} else {
			return true;
		}
	}
	
	class ChannelSearchTask extends AsyncTask<Void, Void, Boolean> {
		// The lists current when this task was created; a superseded task keeps filling only these.
		private final ArrayList<ContactDetails> threes = typeThreeChannels, fours = typeFourChannels, sixes = typeSixChannels;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressView.setVisibility(View.VISIBLE);
			// Method 3 hands the listener and progress view to a SpecialSearchController here, on
			// the main thread, before the request goes out. Method 1 needs no setup.
			switch(settings.channelSearchMethod) {
			case 3:
				SpecialSearchController controller = new SpecialSearchController();
				controller.register(listener, progressView);
				break;
			case 1:
				break;
			}
		}
		
		@Override 
		protected Boolean doInBackground(Void... arg) {
			// Stays null for method 3 and for any other method value, which makes onPostExecute
			// skip delivery.
			Boolean completed = null;
			
			switch(settings.channelSearchMethod) {
			case 1:
				completed = fetchChannels(arg);
				break;
			case 3:
				sendSearchRequests();
				break;
			}
			
			return completed;
		}
		
		/**
		 * Returns true when a reply was read and parsed without a cancel, false on any HTTP, IO or
		 * JSON exception, and null if the task was cancelled along the way. The repeated
		 * isCancelled checks let it stop between steps.
		 */
		protected Boolean fetchChannels(Void... arg) {
			Boolean completed = null;
			ArrayList<ContactDetails> channels = new ArrayList<ContactDetails>();
			// Read once up front, so the whole request uses one pair of values.
			String deviceId = settings.deviceId, currentKey = settings.deviceKey;
			
			if (!isCancelled()) {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(settings.urlSearch);

				httppost.addHeader("Content-type", "application/x-www-form-urlencoded");

				if (!isCancelled()) {
					// Base64 of "webUserId:webPwd". NO_WRAP keeps line breaks out of the encoded
					// value, because a line break would split the header.
					httppost.addHeader("Authorization", "Basic " + Base64.encodeToString((settings.webUserId + ":" + settings.webPwd).getBytes(), Base64.NO_WRAP));

					if (!isCancelled()) {
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						// deviceId
						nameValuePairs.add(new BasicNameValuePair("deviceid", deviceId));

						// key
						nameValuePairs.add(new BasicNameValuePair("key", currentKey));

						nameValuePairs.add(new BasicNameValuePair("type", Integer.toString(searchType)));

						nameValuePairs.add(new BasicNameValuePair("pageno", Integer.toString(pageNo)));
						
						// Coordinates are sent only when the location is verified. Otherwise both
						// fields are sent, but empty.
						if (settings.isLocationVerified == 1) {
							nameValuePairs.add(new BasicNameValuePair("lat", settings.locationLat));
							nameValuePairs.add(new BasicNameValuePair("lon", settings.locationLong));
						} else {
							nameValuePairs.add(new BasicNameValuePair("lat", ""));
							nameValuePairs.add(new BasicNameValuePair("lon", ""));
						}
						

						if (!isCancelled()) {
							try {
								// UrlEncodedFormEntity form-encodes the pairs, which matches the
								// Content-type header set above.
								httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

								if (!isCancelled()) {
									HttpResponse response = httpclient.execute(httppost);

									if (!isCancelled()) {
										InputStream is = response.getEntity().getContent();

										if (!isCancelled()) {
											InputStreamReader isr = new InputStreamReader(is);
											BufferedReader br = new BufferedReader(isr);

											StringBuilder sb = new StringBuilder();

											String line;
											if (!isCancelled()) {
												// readLine drops line ends, so the lines are joined
												// with nothing between them, and the JSON reply
												// parses the same without them.
												while ((line = br.readLine()) != null) {
													sb.append(line);

													if (isCancelled()) {
														break;
													}
												}
												
												
												
												String jsonText = sb.toString();

												if (!isCancelled()) {
													JSONObject jobj = new JSONObject(jsonText);
													if (!isCancelled()) {
														// Channels are read only for status 1 or 2, and only
														// when TotalRecords is above zero.
														if (jobj.getInt("StatusValue") == 1 || jobj.getInt("StatusValue") == 2) {
															if (!isCancelled()) {
																int totalRecords = jobj.getInt("TotalRecords");
																if (totalRecords > 0) {
																	if (!isCancelled()) {
																		
																		
																		JSONArray jarray = jobj.getJSONArray("Data");
																		if (!isCancelled()) {
																			// Entries whose searchtype is not 3, 4 or 6 are
																			// skipped.
																			for (int i = 0; i < jarray.length(); i++) {
																				
																				
																				if (!isCancelled()) {
																					JSONObject jChannelDetais = jarray.getJSONObject(i);
																				
																					
																					int type = jChannelDetais.getInt("searchtype");
																					
																					switch(type) {
																					case 3:
																						// A missing required key in parseChannel throws
																						// JSONException, which ends the whole fetch as false
																						// but keeps the channels already added.
																						threes.add(parseChannel(jChannelDetais));
																						break;
																					case 4:
																						fours.add(parseChannel(jChannelDetais));
																						break;
																						
																					case 6:
																						sixes.add(parseChannel(jChannelDetais));
																						break;
																						
																					}
																					
																					

																				} else {
																					break;
																				}

																			}
																		}
																		

																	}
																}

															}
														}

														// Reached for any status value, so a parsed reply
														// with an unknown status or no channels still counts
														// as completed.
														if (!isCancelled()) {
															completed = true;
														}

													}

												}

											}

										}

									}

								}

							} catch (ClientProtocolException e) {
								completed = false;
							} catch (IOException e) {
								completed = false;
							} catch (JSONException e) {
								completed = false;
							} finally {
								// Runs on every exit from the try, including exceptions, and
								// releases the client's connections.
								httpclient.getConnectionManager().shutdown();
							}

						}

					}

				}

			}
			
			
			
			
			return completed;
		}
		
		protected void sendSearchRequests() {
			String deviceId = settings.deviceId, currentKey = settings.deviceKey;
			String pageNoStr = Integer.toString(pageNo);
			String typeStr = Integer.toString(searchType);
			
			if (!isCancelled()) {
				// Type 0 sends one request with type 3, since the loop covers only i = 3. Any
				// other searchType is sent as given.
				if (searchType == 0) {
					for (int i = 3; i <= 3; i++) {
						if (i == 5) {
							continue;
						}
						// Tagged message with mtype 18, empty key and search text, and category 0.
						// The device id is inserted as is.
						String chSearchTxtkast = "<lkkast>" + "<mtype>18</mtype>" 
								+ "<deviceid>" + deviceId + "</deviceid>"
								+ "<key></key>" 
								+ "<pageno>" + pageNoStr + "</pageno>"
								+ "<searchtxt></searchtxt>"
								+ "<category>" + 0 + "</category>"
								+ "<type>" + i + "</type>"
								+ "</lkkast>";
						
						// Sent with message type 18 and tag CHANNEL_SEARCH. No reply is read by
						// this task.
						settings.sendAckRequest(chSearchTxtkast, 18, "CHANNEL_SEARCH", true, "");
					}
				} else {
					String chSearchTxtkast = "<lkkast>" + "<mtype>18</mtype>" 
							+ "<deviceid>" + deviceId + "</deviceid>"
							+ "<key></key>" 
							+ "<pageno>" + pageNoStr + "</pageno>"
							+ "<searchtxt></searchtxt>"
							+ "<category>" + 0 + "</category>"
							+ "<type>" + typeStr + "</type>"
							+ "</lkkast>";
					
					settings.sendAckRequest(chSearchTxtkast, 18, "CHANNEL_SEARCH", true, "");
				}
			}
			
			
			
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// Guard so that a cancelled task never delivers results.
			if (isCancelled()) {
				return;
			}
			
			// Null means the task was cancelled mid-fetch or method 3 was used. False, after an
			// exception, still delivers whatever lists were filled.
			if (result != null) {
				switch(settings.channelSearchMethod) {
				case 1: 
					// Lists go to the listener in the order four, five, six, seven, three, each
					// grouped into rows.
					listener.onGroupsLoaded(toRows(typeFourChannels), toRows(typeFiveChannels), 
							toRows(typeSixChannels), toRows(typeSevenChannels), toRows(typeThreeChannels));
					
					progressView.setVisibility(View.GONE);
					break;
				case 3:
					break;
				}
			}
		}
		
		private ContactDetails parseChannel(JSONObject jChannelDetais) throws JSONException {
			// Keys read with get are required and throw JSONException when missing. The last five
			// use opt with defaults of 0 or an empty string, so replies without them still parse.
			long channelId = jChannelDetais.getLong("cid");
			String handle = jChannelDetais.getString("ch");
			String name = jChannelDetais.getString("cnm");
			String desc = jChannelDetais.getString("cd");
			int totalSubs = jChannelDetais.getInt("sc");
			String logo = jChannelDetais.getString("logo");
			int isMvr = jChannelDetais.getInt("mvr");
			int subApprovalType = jChannelDetais.getInt("sar");
			String pwd = jChannelDetais.getString("pwd");
			int isSubed = jChannelDetais.getInt("issub");
			int authorType = jChannelDetais.getInt("authtyp");
			int totalChannels = jChannelDetais.getInt("total_records");
			int hasPwd = jChannelDetais.getInt("ipass");
			String channelCategory = jChannelDetais.getString("cat");
			String categoryIcon = jChannelDetais.getString("caticon");
			int isLocationReq = jChannelDetais.getInt("islocr");
			int showSubCount = jChannelDetais.getInt("hsc");
			String banner = jChannelDetais.getString("chbanner");
			int hasIntro = jChannelDetais.getInt("intro");
			String introText = jChannelDetais.getString("intro_details");
			int subscAuthortype = jChannelDetais.getInt("subkasttype");
			int isKastShareable = jChannelDetais.getInt("isshareable");
			int channelType = jChannelDetais.getInt("channeltype");
			int subType = jChannelDetais.getInt("mandtype");
			int hasSubFilter = jChannelDetais.optInt("hasgroups", 0);
			String subFilterName = jChannelDetais.optString("groupalias", "");
			boolean isEmailReq = jChannelDetais.optInt("isEmailReq", 0) == 1;
			long formId = jChannelDetais.optLong("introformid", 0);
			int reqRegularIntervalLoc = jChannelDetais.optInt("reqregintloc", 0);
			int showLoc = jChannelDetais.optInt("showlocation", 0);
			
			// The last two slots, which ChannelLoader fills from PreviewContent and PreviewUrl,
			// get 0 and an empty string.
			return new ContactDetails(name, desc, isSubed, logo, handle, 
					totalSubs, channelId, isMvr, subApprovalType, pwd, 
					authorType, totalChannels, channelCategory, hasPwd, 
					categoryIcon, isLocationReq, showSubCount, banner, 
					hasIntro, introText, subscAuthortype, isKastShareable, 
					channelType, subType, hasSubFilter, subFilterName, isEmailReq,
					formId, reqRegularIntervalLoc, showLoc, 0, "");
		}
		
		@Override 
		protected void onCancelled() {
			super.onCancelled();
			// Hides the view only if this is still the current task. A task superseded by start
			// leaves alone the view that the newer task showed.
			if (task == this) {
				progressView.setVisibility(View.GONE);
			}
		}
		
	}
	
}

package com.telbeto.veritak.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.TextUtils;

import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LKSQLiteHelper;
import com.telbeto.veritak.download.DownloadItem;
import com.telbeto.veritak.models.AppRole;
import com.telbeto.veritak.models.CompanySettings;
import com.telbeto.veritak.models.FormFile;
import com.telbeto.veritak.models.Group;
import com.telbeto.veritak.models.Kast;
import com.telbeto.veritak.models.Kast2;
import com.telbeto.veritak.models.MediaItem;
import com.telbeto.veritak.models.Participant;
import com.telbeto.veritak.models.Selection;
import com.telbeto.veritak.models.Subscription;
import com.telbeto.veritak.models.Subscription2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The app's SQLite store. LK_Settings and ProfileTable keep the names the code gives them; the
 * other tables are named LK_*. Every instance shares one open database per file, because callers
 * create a new store for almost every call and never close it. Lookups by id return 0 (or "")
 * when nothing matches.
 */
public class KastDatabase extends SQLiteOpenHelper {

    public static final String databaseName = "LKKast.db";
    public static final int DB_VERSION = 2;

    static final String I = " INTEGER DEFAULT 0";
    static final String T = " TEXT DEFAULT ''";
    static final String ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT";

    /** Every table: name followed by its column definitions. DatabaseUpgrader brings older files to this. */
    static final String[][] SCHEMA = {
        {"LK_Settings", ID, "ServerDeviceID" + T, "DeviceID" + T, "DeviceKey" + T, "IsMobileNoVerified" + I,
            "XmppUserID" + T, "XmppPWD" + T, "XmppServer" + T, "GCMKey" + T, "SystemChannelID" + I,
            "URLSearch" + T, "URLSubscribe" + T, "URLUnSubscribe" + T, "URLMobileVerification" + T,
            "URLMobileSendToServer" + T, "URLMobileSendCodeToServer" + T, "URLLocationUpdate" + T, "URLPollSubmit" + T,
            "XmppServerDomain" + T, "XmppServerPort" + I, "XmppXSLRequired" + I, "XmppDeliveryAckUserID" + T,
            "XmppReadAckUserID" + T, "XmppCallBackAckUserID" + T, "XmppSourceClickAckUserID" + T,
            "XmppLocationClickAckUserID" + T, "xmppSystemAckUser" + T, "WebUserID" + T, "WebPwd" + T,
            "URLSpecialChannel" + T, "URLChannelCategory" + T, "URLNewKast" + T, "URLNewPoll" + T,
            "ProfilePhotoURLUpload" + T, "ChatMediaURL" + T, "isEmailVerificationMandatory" + I,
            "isLocationVerificationMandatory" + I, "isMobileVerificationMandatory" + I, "DeviceRegistrationStatus" + I,
            "UrlEmailRegistration" + T, "UrlEmailVerification" + T, "UserAppRole" + I, "HasAppRoles" + I,
            "UrlAppRoleUpdate" + T, "GetChannelSubscribersUrl" + T, "MobileNo" + T, "AppUserName" + T,
            "LocationLat" + T, "LocationLong" + T, "FcmToken" + T, "FcmTokenStatus" + I, "IsLocationVerified" + I,
            "LocationUpdatedOn" + T, "MinAppversion" + I, "MinAppversionExperiryDate" + T, "URLAppUpgrade" + T,
            "CurrentAppVersion" + I, "AppUpdateType" + I, "AppUpdateInfo" + T,
            "ReceiveMessages INTEGER DEFAULT 1", "SendMessages INTEGER DEFAULT 1", "AccessWebservices INTEGER DEFAULT 1",
            "DeviceBlockInfo" + T, "DownloadMediaOnWifi" + I, "IsIntroEscaped" + I, "ShowCatSearch" + I,
            "ProfilePhotoMPath" + T, "ProfilePhotoURL" + T, "isEmailVerified" + I, "UserEmail" + T,
            "DeviceRegStatusMsg" + T, "JSClintUrl" + T, "JsMobileClintVersion TEXT DEFAULT '0'", "JSAvailableOffline" + I,
            "FirstName" + T, "LastName" + T, "IsAppMuted" + I, "IsNotificationEnabled INTEGER DEFAULT 1"},
        {"ProfileTable", ID, "FullName" + T, "FirstName" + T, "LastName" + T, "CountryCode" + T, "MobileNum" + T,
            "Email" + T, "Latitude" + T, "Longitude" + T, "FormData" + T, "FormVersion" + I, "FormID" + I,
            "AppRoleID" + I, "NeedUpdate" + I, "ShowUpdatedForm INTEGER DEFAULT 1"},
        // registration state, kept apart from LK_Settings because clearSettings empties that table
        {"LK_AppState", "Name TEXT PRIMARY KEY", "Value" + T},
        {"LK_BasicSettings", ID, "NameFormat" + I, "AppTheame" + I, "GeoLocationFrequency" + I, "PrivacyURL" + T,
            "ClintUpdateURL" + T, "FeedbackEmail" + T, "GroupBy" + I, "MergeBroadcast" + I, "HideGallery" + I,
            "ShowChannelDesc" + I, "ShowBottomBar" + I, "AWSBucketName" + T, "AWSSecretKey" + T, "AWSAccessKey" + T,
            "RequireLocUpdate" + I, "LocUpdateFrequency" + I, "EnableNewChatIcon" + I, "AppThemeColor" + T,
            "NavBGColor" + T, "NavTextColor" + T, "NavIconColor" + T, "DefaultBGColor" + T, "ButtinTextColor" + T,
            "IsPaymentEnabled" + I},
        {"LK_TabBar", ID, "TabText" + T, "SortOrder" + I, "ChannelType" + I, "TabICN" + T, "TabSelectedICN" + T},
        {"LK_Channel", ID, "ChannelServerID" + I, "ChannelName" + T, "ChannelHandle" + T, "AccountHandle" + T,
            "ChannelDesc" + T, "ChannelLogo" + T, "ChannelCategory" + T, "ChannelCategoryServerID" + I,
            "CategoryWeight" + I, "ChannelCategoryIcon" + T, "ChannelType" + I, "ChannelDirectoryType" + I,
            "AuthorType" + I, "SubscriberAuthorType" + I, "IsSubscribed" + I, "SubscApprovalStatus" + I,
            "SubscApprovalType" + I, "MandatorySubType" + I, "IsMVR" + I, "PWD" + T, "HasPWD" + I, "IsEmailReq" + I,
            "HasSubscriptionFilter" + I, "SubscriptionFilterName" + T, "ChannelIntroFromId" + I, "HasIntro" + I,
            "IntroText" + T, "ShowSubscriberType" + I, "ShowSubCount" + I, "TotalSubscriberCount" + I,
            "IsKastShareable" + I, "PreviewUrl" + T, "PreviewContent" + I, "isLocationReq" + I,
            "ReqRegularIntervalLoc" + I, "ShowLocation" + I, "IsAgreedToShareMobileNo" + I, "IsAgreedToShareLocation" + I,
            "IsEnabledNotification INTEGER DEFAULT 1", "IsNotificationMute" + I, "ChannelChatState INTEGER DEFAULT 1",
            "HasAutoDeleteKast" + I, "AutoDeleteDays INTEGER DEFAULT 30", "AutoDeleteIncludeUnRead" + I,
            "KastReceiveByUserSetting" + I, "KastReceivingRadious" + I, "AutoJoinOnGroupDiss" + I,
            "FirstServerKastID" + I, "HasPreviousKasts" + I, "LoadPreviousKast" + I, "IsDeleted" + I,
            "IsSystemChannel" + I, "SyncTime" + I, "SortOrder" + I, "ParentChannelID" + I, "LastUpdate" + I,
            "LastOpenedOn" + T},
        {"LK_Kast", ID, "KastServerID" + I, "ChannelID" + I, "KastsChannelServerID" + I, "MsgType" + T,
            "KastCategeory INTEGER DEFAULT 1", "KastContentType" + I, "Title" + T, "Description" + T, "MsgSummary" + T,
            "HasSummary" + I, "URL" + T, "URLType" + I, "URLPath" + I, "SourceURL" + T, "MediaPath" + T,
            "MediaSize" + I, "MediaDuration" + I, "IsMediaDownloading" + I, "IsPreviewMedia" + I, "CreatedOn" + T,
            "ReceivedOn" + T, "KastUpdatedOn" + T, "IsRead" + I, "IsMarkedRead" + I, "IsBookMarked" + I,
            "BookMarkedOn" + T, "HasNewUpdate" + I, "IsDeleted" + I, "ApprovalStatus" + I, "IsApprovalReceipt" + I,
            "KastChatType" + I, "KastChatStatus" + I, "KastChatUserStatus INTEGER DEFAULT 1", "LastChatThreadID" + I,
            "chatmobilenumber" + T, "CallBackNumber" + T, "LocationLat" + T, "LocationLong" + T, "KastedBy" + T,
            "OrginKastChannel" + T, "ServerFromId" + I, "CanDelete" + I, "IsKastShareable" + I, "ShowKastUID" + I,
            "KastClassificationID" + I, "KastClassificationStatusID" + I, "PaymentType" + I, "PaymentDesc" + T,
            "PaymentAmount" + T, "PaymentCurrency" + T, "LinkedChannelId" + T, "LinkType" + I, "LinkID" + I,
            "Question" + T, "PollEndDateTime" + T, "IsAnonymous" + I, "ResultType" + I, "ShowCount" + I,
            "TotalCount" + I, "PollNode" + T, "PollNodeHost" + T, "IsParticipated" + I, "IsPollClosed" + I,
            "Uid TEXT DEFAULT '0'", "DescURL" + T, "DescDownloadStatus" + I, "ExpiryDate" + T, "FolderID" + I,
            "FolderName" + T, "HasExpiry" + I, "SurveyExpiryDate" + T, "SurveyID" + I, "SurveyStatus" + I,
            "FormXml" + T, "DeliveryAckSent" + I, "ReadAckSent" + I, "CallbackAckSent" + I, "SourceClickAckSent" + I,
            "LocationClickAckSent" + I},
        {"LK_PollOption", ID, "KastID" + I, "OptionOrder" + I, "OptionServerID" + I, "\"Option\"" + T, "\"Count\"" + I},
        {"LK_ChatThread", ID, "ThreadID" + T, "ThreadType" + I, "KastID" + I, "ChannelID" + I, "Title" + T,
            "ThreadCreatorName" + T, "ThreadCreatorNo" + T, "ThreadCreatorDID" + T, "ThreadPhotoURL" + T,
            "ChatThreadOneToOneStatus" + I, "UnReadCount" + I, "CreatedOn" + T},
        {"LK_ChatMessage", ID, "PThreadID" + I, "MessageContentType" + I, "MessageContent" + T, "MsgFromName" + T,
            "MsgFromNo" + T, "MsgFromPhoto" + T, "MsgFromDID" + T, "CreatedDate" + T, "ReceivedDate" + T,
            "MediaPath" + T, "FromUserType" + I, "IsRead" + I, "MessageUID" + T, "MessageDelveryStatus" + I,
            "IsMyMsg" + I, "SysMsgType" + I, "MediaDLStatus" + I, "IsPreviewMedia" + I, "MediaSize" + I,
            "MediaStreamingType" + I, "MediaUploadStatus" + I, "MediaURL" + T, "MediaDuration" + I,
            "MediaUploadedBytes" + I, "PendingXml" + T},
        {"LK_ChatUser", ID, "UserDID" + T, "UserName" + T, "PhoneNo" + T, "PhotoURL" + T},
        {"LK_ChatMember", ID, "ThreadID" + T, "MemberDID" + T, "MemberName" + T, "MemberNo" + T, "Status" + I},
        {"LK_PendingMessage", ID, "UID" + T, "Content" + T, "AckType" + I, "ToJID" + T, "ExtraInfo" + T,
            "Status" + I, "IsSent" + I, "Persist" + I},
        {"LK_Log", ID, "LogText" + T, "LogType" + I, "LoggedOn" + T},
        {"LK_DownloadSetting", ID, "ConnectionType" + I, "DownloadImage" + I, "DownloadAudio" + I,
            "DownloadVideo" + I, "DownloadPDF" + I},
        {"LK_DownloadQueue", ID, "ItemID" + I, "Type" + I, "URL" + T, "Path" + T, "Folder" + T, "Status" + I,
            "FileName" + T, "StorageType" + I, "StartTime" + I, "EndTime" + I, "LastUpdateTime" + I},
        {"LK_Category", ID, "ServerCatID" + I, "ChannelCategory" + T, "IconText" + T, "IconColor" + T,
            "IsIconURL" + I, "CategoryWeight" + I},
        {"LK_FormMaster", ID, "FormID" + I, "FormKey" + T, "ChannelServerID" + I, "FormName" + T,
            "FormThumbnail" + T, "HtmlDataBody" + T, "ViewHtmlDataBody" + T, "XmlDataField" + T, "Version" + I,
            "FieldDownloadStatus" + I, "BodyDownloadStatus" + I, "ViewBodyDownloadStatus" + I, "Status" + I,
            "Editor" + T, "EditorType" + I, "FormMode" + I},
        {"LK_FormData", ID, "KastServerID" + I, "ChannelServerID" + I, "FormServerID" + I, "FormXml" + T,
            "Status" + I},
        {"LK_Payment", ID, "LKTransID" + T, "GWTransID" + T, "Amount" + T, "AmountCurrency" + T, "PaymentStatus" + I,
            "FormSubmitStatus" + I, "PaymentType" + I, "ItemJsonArray" + T, "KastServerID" + I, "ChannelServerID" + I,
            "FormServerID" + I, "FormXMLData" + T, "TxMessage" + T},
        {"LK_ShoppingBag", ID, "KastServerID" + I, "ChannelServerID" + I, "FormServerID" + I, "FormXMLData" + T,
            "Amount" + T, "Currency" + T, "LKTransID" + T, "Status" + I},
        {"LK_ShoppingBagItem", ID, "ShoppingBagId" + I, "ItemCode" + T, "ItemDescription" + T, "AddedDate" + T,
            "Quantity" + I, "Amount" + T, "Status" + I, "Currency" + T},
        {"LK_Statistics", ID, "Kind" + I, "ServerID" + I, "SentCount" + I, "DeliveredCount" + I, "ReadCount" + I,
            "CallBackCount" + I, "LocationViewCount" + I, "URLViewCount" + I, "MediaPlayedCount" + I},
        {"LK_Classification", ID, "ClassID" + I, "ClassName" + T},
        {"LK_ClassificationState", ID, "StateID" + I, "ClassID" + I, "StateName" + T},
        {"LK_SubscriptionFilter", ID, "FilterID" + I, "ChannelServerID" + I, "FilterName" + T, "SelectionStatus" + I},
        {"LK_AppRole", ID, "RoleID" + I, "RoleName" + T, "Category" + T},
        {"LK_AppRoleForm", ID, "RoleID" + I, "FormID" + I},
        {"LK_CustomField", ID, "FieldID" + I, "FieldName" + T, "FieldType" + T, "FieldValue" + T, "Kind" + I},
        {"LK_CabinetFolder", ID, "FolderID" + I, "ParentID" + I, "ChannelServerID" + I, "FolderName" + T,
            "UpdatedOn" + T, "HasChild" + I},
        {"LK_CabinetAccess", ID, "ChannelServerID" + I, "Acl" + T},
        {"LK_SyncRequest", ID, "ChannelServerID" + I, "RequestID" + I, "ZipURL" + T, "Status" + I},
        {"LK_SummaryField", ID, "SummaryFieldName" + T, "SortOrder" + I},
    };

    protected final Context context;

    private static SQLiteDatabase shared;
    private static String sharedPath;

    public KastDatabase(Context context) {
        super(context, databaseName, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String[] table : SCHEMA) {
            db.execSQL(createSql(table, false));
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        new LKSQLiteHelper(context, db, oldVersion, newVersion).upgrade();
    }

    static String createSql(String[] table, boolean ifNotExists) {
        StringBuilder sb = new StringBuilder("CREATE TABLE ");
        if (ifNotExists) sb.append("IF NOT EXISTS ");
        sb.append(table[0]).append(" (");
        for (int i = 1; i < table.length; i++) {
            if (i > 1) sb.append(", ");
            sb.append(table[i]);
        }
        return sb.append(")").toString();
    }

    /** One open database per file for every instance; reopened after close() or deleteDatabase. */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        synchronized (KastDatabase.class) {
            File file = context.getDatabasePath(databaseName);
            String path = file.getPath();
            if (shared == null || !shared.isOpen() || !path.equals(sharedPath) || !file.exists()) {
                shared = super.getWritableDatabase();
                sharedPath = path;
            }
            return shared;
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return getWritableDatabase();
    }

    /** Closes the shared database; the next call opens it again. */
    @Override
    public void close() {
        synchronized (KastDatabase.class) {
            if (shared != null && shared.isOpen()) shared.close();
            shared = null;
            super.close();
        }
    }

    // ------------------------------------------------------------------ helpers

    protected SQLiteDatabase db() {
        return getWritableDatabase();
    }

    static String[] args(Object... a) {
        String[] s = new String[a.length];
        for (int i = 0; i < a.length; i++) s[i] = a[i] == null ? "" : String.valueOf(a[i]);
        return s;
    }

    protected Cursor query(String sql, Object... a) {
        return db().rawQuery(sql, args(a));
    }

    /** A cursor already moved to its first row, for callers that read without moveToFirst. */
    protected Cursor first(String sql, Object... a) {
        Cursor c = query(sql, a);
        c.moveToFirst();
        return c;
    }

    protected long longOf(String sql, Object... a) {
        Cursor c = query(sql, a);
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    protected int intOf(String sql, Object... a) {
        return (int) longOf(sql, a);
    }

    protected String stringOf(String sql, Object... a) {
        Cursor c = query(sql, a);
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }

    protected boolean exists(String sql, Object... a) {
        Cursor c = query(sql, a);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    protected int update(String table, ContentValues v, String where, Object... a) {
        if (v.size() == 0) return 0;
        return db().update(table, v, where, args(a));
    }

    protected int delete(String table, String where, Object... a) {
        return db().delete(table, where, args(a));
    }

    protected long insert(String table, ContentValues v) {
        return db().insert(table, null, v);
    }

    static ContentValues values(Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i + 1 < kv.length; i += 2) put(v, (String) kv[i], kv[i + 1]);
        return v;
    }

    static void put(ContentValues v, String col, Object o) {
        if (o == null) v.putNull(col);
        else if (o instanceof Integer) v.put(col, (Integer) o);
        else if (o instanceof Long) v.put(col, (Long) o);
        else if (o instanceof Double) v.put(col, (Double) o);
        else if (o instanceof Float) v.put(col, (Float) o);
        else if (o instanceof Boolean) v.put(col, ((Boolean) o) ? 1 : 0);
        else v.put(col, o.toString());
    }

    /** Copies bundle keys to columns: pairs of (key, column); keys the bundle lacks are skipped. */
    static ContentValues fromBundle(ContentValues v, Bundle b, String... pairs) {
        if (b == null) return v;
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (b.containsKey(pairs[i]) && b.get(pairs[i]) != null) put(v, pairs[i + 1], b.get(pairs[i]));
        }
        return v;
    }

    static long bl(Bundle b, String key) {
        Object o = b == null ? null : b.get(key);
        if (o instanceof Number) return ((Number) o).longValue();
        if (o instanceof Boolean) return ((Boolean) o) ? 1 : 0;
        if (o instanceof String) {
            try {
                return (long) Double.parseDouble(((String) o).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    static int bi(Bundle b, String key) {
        return (int) bl(b, key);
    }

    static String bs(Bundle b, String key) {
        Object o = b == null ? null : b.get(key);
        return o == null ? "" : o.toString();
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    static String str(Cursor c, String col) {
        int i = c.getColumnIndex(col);
        return i < 0 || c.isNull(i) ? "" : c.getString(i);
    }

    static long lng(Cursor c, String col) {
        int i = c.getColumnIndex(col);
        return i < 0 ? 0 : c.getLong(i);
    }

    /** The numbers of "1,2,3", "(1,2)" or "" (anything else is skipped), bound to an IN clause made by marks(). */
    static ArrayList<Object> ids(String list) {
        ArrayList<Object> out = new ArrayList<>();
        if (list != null) {
            for (String p : list.replace("(", "").replace(")", "").split(",")) {
                try {
                    out.add(Long.parseLong(p.trim()));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return out;
    }

    static String marks(ArrayList<Object> ids) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < ids.size(); i++) sb.append(i == 0 ? "?" : ", ?");
        return sb.append(")").toString();
    }

    static Object[] join(ArrayList<Object> first, Object... rest) {
        ArrayList<Object> all = new ArrayList<>(first);
        for (Object o : rest) all.add(o);
        return all.toArray();
    }

    static String like(String text) {
        return "%" + (text == null ? "" : text) + "%";
    }

    // ------------------------------------------------------------------ A. lifecycle / raw access

    public void open() {
        db();
    }

    public SQLiteDatabase getDatabase() {
        return db();
    }

    // ------------------------------------------------------------------ B. device settings

    protected void setState(String name, Object value) {
        db().execSQL("INSERT OR REPLACE INTO LK_AppState (Name, Value) VALUES (?, ?)",
                new Object[]{name, value == null ? "" : String.valueOf(value)});
    }

    protected String getState(String name) {
        return stringOf("SELECT Value FROM LK_AppState WHERE Name = ?", name);
    }

    /** Updates the single settings row (there is none before registration). */
    protected int updateSettings(ContentValues v) {
        return update("LK_Settings", v, null);
    }

    public Cursor getSettingsCursor() {
        return query("SELECT * FROM LK_Settings ORDER BY _id DESC LIMIT 1");
    }

    public void clearSettings() {
        delete("LK_Settings", null);
    }

    public void saveFcmToken(String token, int flag) {
        setState("FcmToken", token);
        updateSettings(values("FcmToken", token, "FcmTokenStatus", flag));
    }

    public String getFcmToken() {
        String token = stringOf("SELECT FcmToken FROM LK_Settings ORDER BY _id DESC LIMIT 1");
        return token.isEmpty() ? getState("FcmToken") : token;
    }

    public boolean isRegistrationPending() {
        return !exists("SELECT 1 FROM LK_Settings WHERE ServerDeviceID <> ''");
    }

    public String getRegistrationSequence() {
        return getState("RegistrationSequence");
    }

    public void setRegistrationSequence(String seq) {
        setState("RegistrationSequence", seq);
    }

    public String getCompletedRegStep() {
        return getState("CompletedRegStep");
    }

    public void setCompletedRegStep(String step) {
        setState("CompletedRegStep", step);
    }

    public boolean isDeviceRegCompleted() {
        return "1".equals(getState("DeviceRegCompleted"));
    }

    public void setDeviceRegCompleted(boolean done) {
        setState("DeviceRegCompleted", done ? 1 : 0);
    }

    public ArrayList<CompanySettings> getCompanySettings(int kind) {
        return readCustomFields("SELECT * FROM LK_CustomField WHERE Kind = ? ORDER BY _id", kind);
    }

    public void setConnectionState(int state) {
        setState("ConnectionState", state);
    }

    /** Brings back a token saved before the settings row was written (clearSettings empties it). */
    public void restoreSettings() {
        String token = getState("FcmToken");
        if (!token.isEmpty()) {
            update("LK_Settings", values("FcmToken", token), "FcmToken = ''");
        }
    }

    /** Reloads the in-memory session from the stored row. */
    public void refreshSettings() {
        if (LKApp.instance != null && LKApp.instance.session != null) {
            LKApp.instance.session.loadSettingsFromDb();
        }
    }

    public void setLastScreen(int screen) {
        setState("LastScreen", screen);
    }

    public void setMuted(int muted) {
        updateSettings(values("IsAppMuted", muted));
        refreshSettings();
    }

    public void setNotificationEnabled(int enabled) {
        updateSettings(values("IsNotificationEnabled", enabled));
        refreshSettings();
    }

    public void saveXmppValue(String text, int type) {
        logError(text, type);
    }

    public void logError(String text, int type) {
        insert("LK_Log", values("LogText", text, "LogType", type, "LoggedOn", now()));
    }

    public String getLog() {
        StringBuilder sb = new StringBuilder();
        Cursor c = query("SELECT LoggedOn, LogText FROM LK_Log ORDER BY _id");
        while (c.moveToNext()) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(c.getString(0)).append(" ").append(c.getString(1));
        }
        c.close();
        return sb.toString();
    }

    public void clearLog() {
        delete("LK_Log", null);
    }

    public void saveMinVersion(Bundle b) {
        updateSettings(fromBundle(new ContentValues(), b, "minversion", "MinAppversion",
                "verexpdate", "MinAppversionExperiryDate"));
    }

    public void saveVersionUpgradeInfo(Bundle b) {
        updateSettings(fromBundle(new ContentValues(), b, "currentversion", "CurrentAppVersion",
                "appupdatetype", "AppUpdateType", "minversion", "MinAppversion", "appupgradeurl", "URLAppUpgrade",
                "info", "AppUpdateInfo", "verexpdate", "MinAppversionExperiryDate"));
    }

    public void saveDeviceBlock(Bundle b) {
        updateSettings(fromBundle(new ContentValues(), b, "webservice", "AccessWebservices",
                "receive", "ReceiveMessages", "send", "SendMessages", "info", "DeviceBlockInfo"));
    }

    /** Wipes the user's data (channels, kasts, chats, queues) but keeps LK_Settings. */
    public void clearDeviceData() {
        SQLiteDatabase db = db();
        for (String table : new String[]{"LK_Channel", "LK_Kast", "LK_PollOption", "LK_ChatThread",
                "LK_ChatMessage", "LK_ChatMember", "LK_PendingMessage", "LK_DownloadQueue", "LK_FormData",
                "LK_Payment", "LK_ShoppingBag", "LK_ShoppingBagItem", "LK_Statistics", "LK_CabinetFolder",
                "LK_CabinetAccess", "LK_SyncRequest", "LK_SubscriptionFilter"}) {
            db.delete(table, null, null);
        }
    }

    public Bundle updateDeviceRegistrationStatus(Bundle b) {
        updateSettings(fromBundle(new ContentValues(), b, "regstatus", "DeviceRegistrationStatus",
                "statusmsg", "DeviceRegStatusMsg"));
        return b;
    }

    public void saveDeviceRegistrationApprovalAck(Bundle b) {
        updateSettings(fromBundle(new ContentValues(), b, "status", "DeviceRegistrationStatus",
                "reason", "DeviceRegStatusMsg"));
    }

    public void saveCategorySearchSetting(Bundle b) {
        ContentValues v = fromBundle(new ContentValues(), b, "mode", "ShowCatSearch");
        if (v.size() == 0) fromBundle(v, b, "status", "ShowCatSearch");
        updateSettings(v);
    }

    /** Kept in the settings row and beside it, since BaseConfig rewrites that row without PrivacyURL. */
    public void savePrivacyPolicyUrl(String url) {
        setState("PrivacyURL", url);
        update("LK_BasicSettings", values("PrivacyURL", url), null);
    }

    /** Sets the LK_Settings column that fieldname names (only columns the table has). */
    public void saveSystemFieldChange(Bundle b) {
        String field = bs(b, "fieldname");
        if (field.isEmpty() || !hasColumn("LK_Settings", field)) return;
        updateSettings(values(field, bs(b, "fieldvalue")));
    }

    public void saveSystemFieldUpdate(Bundle b) {
        saveSystemFieldChange(b);
    }

    protected boolean hasColumn(String table, String column) {
        Cursor c = db().rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (c.moveToNext()) {
                if (c.getString(c.getColumnIndex("name")).equals(column)) return true;
            }
            return false;
        } finally {
            c.close();
        }
    }

    public void savePaymentSettings(Bundle b) {
        setState("PayURL", bs(b, "payurl"));
        setState("PaySuccessURL", bs(b, "paysurl"));
        setState("PayFailureURL", bs(b, "payfurl"));
    }

    public Bundle getPaymentUrls() {
        Bundle b = new Bundle();
        b.putString("payurl", getState("PayURL"));
        b.putString("paysurl", getState("PaySuccessURL"));
        b.putString("payfurl", getState("PayFailureURL"));
        return b;
    }

    public void updateUserSettingsWithEmail(String userName, String email, boolean verified, String firstName, String lastName) {
        updateSettings(values("AppUserName", userName, "UserEmail", email, "isEmailVerified", verified ? 1 : 0,
                "FirstName", firstName, "LastName", lastName));
        update("ProfileTable", values("Email", email, "FirstName", firstName, "LastName", lastName,
                "FullName", userName), null);
    }

    public void saveUserDetails(String name, String mobile, String countryCode, String firstName, String lastName) {
        updateSettings(values("AppUserName", name, "MobileNo", fullNumber(countryCode, mobile), "IsMobileNoVerified", 1,
                "FirstName", firstName, "LastName", lastName));
        update("ProfileTable", values("FullName", name, "MobileNum", mobile, "CountryCode", countryCode,
                "FirstName", firstName, "LastName", lastName), null);
    }

    public void saveAccount(String accountId, String countryCode, String email, String phone, String displayName) {
        updateSettings(values("AppUserName", displayName, "MobileNo", fullNumber(countryCode, phone), "IsMobileNoVerified", 1,
                "UserEmail", email));
        update("ProfileTable", values("FullName", displayName, "MobileNum", phone, "CountryCode", countryCode,
                "Email", email), null);
    }

    /** The number with its country code and without "+", as chat messages and contacts carry it. */
    static String fullNumber(String countryCode, String mobile) {
        String cc = countryCode == null ? "" : countryCode.replace("+", "").trim();
        String m = mobile == null ? "" : mobile.trim();
        if (m.startsWith("+")) return m.substring(1);
        return cc + m;
    }

    /** Sends the stored profile extra fields to the server (mtype 64, as MobileVerificaionActivity does). */
    public void syncUserData() {
        if (LKApp.instance == null || LKApp.instance.session == null) return;
        JSONArray fields = new JSONArray();
        try {
            for (CompanySettings s : getExtraFields()) {
                fields.put(new JSONObject().put("field_id", s.companyId).put("field_value", s.logoUrl));
            }
        } catch (org.json.JSONException e) {
            return;
        }
        if (fields.length() == 0) return;
        String xml = "<lkkast><mtype>64</mtype><deviceid>" + LKApp.instance.session.deviceId + "</deviceid><fields>" + TextUtils.htmlEncode(fields.toString())
                + "</fields></lkkast>";
        LKApp.instance.session.sendAckRequest(xml, 64, "Profile_ExtraInfo", false, "");
    }

    public void syncData() {
        syncUserData();
    }

    public void syncAll() {
        syncUserData();
    }

    // ------------------------------------------------------------------ C. profile, roles, custom fields

    public Cursor getProfileCursor() {
        return query("SELECT * FROM ProfileTable ORDER BY _id DESC LIMIT 1");
    }

    public void saveProfile(ContentValues v) {
        if (update("ProfileTable", v, null) == 0) insert("ProfileTable", v);
    }

    /** Step A builds the sequence before a role is chosen: any role with a form gives step G (it falls through without one). */
    public boolean hasProfileForm() {
        return exists("SELECT 1 FROM ProfileTable WHERE FormID <> 0")
                || exists("SELECT 1 FROM LK_AppRoleForm WHERE FormID <> 0");
    }

    public ArrayList<AppRole> getAppRoles() {
        ArrayList<AppRole> list = new ArrayList<>();
        Cursor c = query("SELECT r.RoleID, IFNULL((SELECT f.FormID FROM LK_AppRoleForm f WHERE f.RoleID = r.RoleID), 0), r.RoleName"
                + " FROM LK_AppRole r ORDER BY r._id");
        while (c.moveToNext()) {
            AppRole role = new AppRole();
            role.roleId = c.getLong(0);
            role.formId = c.getLong(1);
            role.name = c.getString(2);
            list.add(role);
        }
        c.close();
        return list;
    }

    public void setActiveRole(long roleId) {
        updateSettings(values("UserAppRole", roleId));
        update("ProfileTable", values("AppRoleID", roleId), null);
    }

    public void saveAppRoleFormMapping(JSONArray arr) {
        if (arr == null) return;
        delete("LK_AppRoleForm", null);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            insert("LK_AppRoleForm", values("RoleID", o.optLong("roleid", o.optLong("approleid")),
                    "FormID", o.optLong("formid")));
            // A mapping that carries its form's FORM_MASTER elements stores the form: registration step G
            // shows it before the XMPP session (started at Home) brings any FORM_MASTER.
            if (o.has("formhtml")) {
                Bundle form = new Bundle();
                for (String key : new String[]{"formid", "formname", "formhtml", "viewhtml", "formfieldsxml", "formthumbnail", "version"})
                    form.putString(key, o.optString(key));
                form.putLong("serverchannelid", o.optLong("channelid"));
                saveFormMaster(form);
            }
        }
    }

    public void saveAppRoleCategories(JSONArray arr) {
        if (arr == null) return;
        delete("LK_AppRole", null);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            JSONArray roles = o.optJSONArray("approles");
            if (roles == null) {
                insert("LK_AppRole", values("RoleID", o.optLong("roleid", o.optLong("id")),
                        "RoleName", o.optString("rolename", o.optString("name")), "Category", o.optString("category")));
                continue;
            }
            for (int j = 0; j < roles.length(); j++) {
                JSONObject r = roles.optJSONObject(j);
                if (r == null) continue;
                insert("LK_AppRole", values("RoleID", r.optLong("roleid", r.optLong("id")),
                        "RoleName", r.optString("rolename", r.optString("name")),
                        "Category", o.optString("category", o.optString("name"))));
            }
        }
        updateSettings(values("HasAppRoles", exists("SELECT 1 FROM LK_AppRole") ? 1 : 0));
    }

    public void updateAppRoleForm(Bundle b) {
        long roleId = bl(b, "roleid");
        if (update("LK_AppRoleForm", values("FormID", bl(b, "formid")), "RoleID = ?", roleId) == 0) {
            insert("LK_AppRoleForm", values("RoleID", roleId, "FormID", bl(b, "formid")));
        }
    }

    public void saveRoleChange(Bundle b) {
        setActiveRole(bl(b, "roleid"));
    }

    public void saveProfileCustomFields(JSONArray arr) {
        if (arr == null) return;
        delete("LK_CustomField", null);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            insert("LK_CustomField", values("FieldID", o.optLong("field_id", o.optLong("id")),
                    "FieldName", o.optString("field_name", o.optString("name")),
                    "FieldType", o.optString("field_type", o.optString("type", "string")),
                    "FieldValue", o.optString("field_value", o.optString("value")), "Kind", o.optInt("kind", 1)));
        }
    }

    public ArrayList<CompanySettings> getExtraFields() {
        return readCustomFields("SELECT * FROM LK_CustomField ORDER BY _id");
    }

    protected ArrayList<CompanySettings> readCustomFields(String sql, Object... a) {
        ArrayList<CompanySettings> list = new ArrayList<>();
        Cursor c = query(sql, a);
        while (c.moveToNext()) {
            CompanySettings s = new CompanySettings();
            s.companyId = lng(c, "FieldID");
            s.companyName = str(c, "FieldName");
            s.type = str(c, "FieldType");
            s.logoUrl = str(c, "FieldValue");
            list.add(s);
        }
        c.close();
        return list;
    }

    public void saveExtraFields(ArrayList<CompanySettings> fields) {
        if (fields == null) return;
        for (CompanySettings s : fields) {
            ContentValues v = values("FieldName", s.companyName, "FieldType", s.type, "FieldValue", s.logoUrl);
            if (update("LK_CustomField", v, "FieldID = ?", s.companyId) == 0) {
                v.put("FieldID", s.companyId);
                insert("LK_CustomField", v);
            }
        }
    }

    // ------------------------------------------------------------------ D. basic settings and tab bars

    public Cursor getBasicSettings() {
        return query("SELECT * FROM LK_BasicSettings ORDER BY _id DESC LIMIT 1");
    }

    public void clearBasicSettings() {
        delete("LK_BasicSettings", null);
    }

    /** The row BaseConfig writes has no PrivacyURL: the stored one is put back in. */
    public void insertBasicSettings(ContentValues v) {
        ContentValues row = new ContentValues(v);
        if (!row.containsKey("PrivacyURL")) row.put("PrivacyURL", getState("PrivacyURL"));
        insert("LK_BasicSettings", row);
    }

    public Cursor getTabBars() {
        return query("SELECT TabText, SortOrder, ChannelType, TabICN, TabSelectedICN FROM LK_TabBar ORDER BY SortOrder, _id");
    }

    /** One row per ChannelType: saveToDatabase adds every tab again on each save. */
    public void insertTabBar(ContentValues v) {
        delete("LK_TabBar", "ChannelType = ?", v.getAsInteger("ChannelType") == null ? 0 : v.getAsInteger("ChannelType"));
        insert("LK_TabBar", v);
    }

    // ------------------------------------------------------------------ E. channels

    static final int PAGE_SIZE = 20;

    static String lastKast(String col, String alias, String dflt) {
        return "IFNULL((SELECT lk." + col + " FROM LK_Kast lk WHERE lk.ChannelID = c._id AND lk.IsDeleted = 0"
                + " ORDER BY lk._id DESC LIMIT 1), " + dflt + ") AS " + alias;
    }

    static String lastChannelChat(String col, String alias, String dflt) {
        return "IFNULL((SELECT lm." + col + " FROM LK_ChatMessage lm JOIN LK_ChatThread lt ON lm.PThreadID = lt._id"
                + " WHERE lt.ChannelID = c._id ORDER BY lm._id DESC LIMIT 1), " + dflt + ") AS " + alias;
    }

    /** A channel row as every channel reader sees it: stored columns plus list state worked out from kasts and chats. */
    static final String CHANNEL_SELECT = "SELECT c.*, c.IsEmailReq AS isEmailReq, c._id AS ChannelID, "
            + "(SELECT COUNT(*) FROM LK_Kast uk WHERE uk.ChannelID = c._id AND uk.IsRead = 0 AND uk.IsDeleted = 0) AS UnReadCount, "
            + "(SELECT COUNT(*) FROM LK_ChatMessage um JOIN LK_ChatThread ut ON um.PThreadID = ut._id"
            + " WHERE ut.ChannelID = c._id AND um.IsRead = 0 AND um.IsMyMsg = 0) AS ChatUnreadCount, "
            + lastKast("ReceivedOn", "LastMsgReceivedOn", "''") + ", " + lastKast("ReceivedOn", "KastDate", "''") + ", "
            + lastKast("Title", "LastMsgTitle", "''") + ", " + lastKast("KastContentType", "LastMsgContType", "0") + ", "
            + lastKast("IsRead", "IsLastMsgRead", "1") + ", " + lastKast("ApprovalStatus", "ApprovalStatus", "0") + ", "
            + lastKast("IsParticipated", "IsParticipated", "0") + ", " + lastKast("IsPollClosed", "IsPollClosed", "0") + ", "
            + lastKast("HasNewUpdate", "HasNewUpdate", "0") + ", " + lastKast("IsApprovalReceipt", "IsApprovalReceipt", "0") + ", "
            + lastChannelChat("MessageContentType", "MessageContentType", "0") + ", "
            + lastChannelChat("MessageContent", "MessageContent", "''") + ", "
            + lastChannelChat("IsMyMsg", "IsMyMsg", "0") + ", "
            + lastChannelChat("MessageDelveryStatus", "MessageDelveryStatus", "0") + ", "
            + lastChannelChat("MsgFromName", "MsgFromName", "''") + ", "
            + lastChannelChat("IsRead", "iSLastChatRead", "1") + ", "
            + lastChannelChat("CreatedDate", "ChatDate", "''")
            + " FROM LK_Channel c ";

    /** Bundle keys of a channel (SubscribeFragment arguments, registration) and their columns. */
    static final String[] CHANNEL_KEYS = {"serverChannelID", "ChannelServerID", "channelName", "ChannelName",
            "channelHandle", "ChannelHandle", "AccountHandle", "AccountHandle", "channelDescription", "ChannelDesc",
            "channelIconURL", "ChannelLogo", "isMobileVerifcationRequired", "IsMVR", "SubsApprRequired", "SubscApprovalType",
            "pwd", "PWD", "isPWD", "HasPWD", "authorType", "AuthorType", "subscriberAuthType", "SubscriberAuthorType",
            "subscriberCount", "TotalSubscriberCount", "channelcategory", "ChannelCategory", "ChannelType", "ChannelType",
            "islocr", "isLocationReq", "isshareable", "IsKastShareable", "mandtype", "MandatorySubType",
            "isEmailReq", "IsEmailReq", "hasgroups", "HasSubscriptionFilter", "groupalias", "SubscriptionFilterName",
            "introFormID", "ChannelIntroFromId", "hasintro", "HasIntro", "introtext", "IntroText",
            "reqregintloc", "ReqRegularIntervalLoc", "showlocation", "ShowLocation", "purl", "PreviewUrl",
            "pctype", "PreviewContent", "catIcon", "ChannelCategoryIcon"};

    /** Keys of channel data in XMPP messages (white-label directory, property updates) and their columns. */
    static final String[] XMPP_CHANNEL_KEYS = {"cnm", "ChannelName", "ch", "ChannelHandle",
            "description", "ChannelDesc", "iconurl", "ChannelLogo", "category", "ChannelCategory",
            "catid", "ChannelCategoryServerID", "categoryweight", "CategoryWeight", "caticon", "ChannelCategoryIcon",
            "subcount", "TotalSubscriberCount", "mvr", "IsMVR", "sar", "SubscApprovalType", "ipass", "HasPWD",
            "pwd", "PWD", "authtyp", "AuthorType", "subkasttype", "SubscriberAuthorType", "issub", "IsSubscribed",
            "islocr", "isLocationReq", "showcount", "ShowSubCount", "intro", "HasIntro", "intro_details", "IntroText",
            "isshareable", "IsKastShareable", "channeltype", "ChannelType", "mandtype", "MandatorySubType",
            "hasgroups", "HasSubscriptionFilter", "groupalias", "SubscriptionFilterName", "isemailreq", "IsEmailReq",
            "introformid", "ChannelIntroFromId", "reqsubscriberlocation", "ReqRegularIntervalLoc",
            "showlocation", "ShowLocation", "showsubscriberlisttype", "ShowSubscriberType", "pctype", "PreviewContent",
            "purl", "PreviewUrl", "sortorder", "SortOrder", "dirtype", "ChannelDirectoryType", "loadmorekast", "LoadPreviousKast",
            "geopref", "KastReceiveByUserSetting", "geoselectiontype", "KastReceiveByUserSetting"};

    /** Inserts (or, for a channel already known, re-subscribes) a channel; returns its local _id. */
    public long insertChannel(Bundle b, boolean isSystemChannel) {
        ContentValues v = fromBundle(new ContentValues(), b, CHANNEL_KEYS);
        if (!v.containsKey("TotalSubscriberCount")) fromBundle(v, b, "total_records", "TotalSubscriberCount");
        if (!v.containsKey("AccountHandle") && v.containsKey("ChannelHandle")) v.put("AccountHandle", v.getAsString("ChannelHandle"));
        v.put("IsSubscribed", 1);
        v.put("IsDeleted", 0);
        v.put("IsSystemChannel", isSystemChannel ? 1 : 0);
        v.put("SubscApprovalStatus", isSystemChannel ? 1 : 0);
        long serverId = bl(b, "serverChannelID");
        long id = getChannelIdByServerId(serverId);
        if (id != 0) {
            update("LK_Channel", v, "_id = ?", id);
            return id;
        }
        return insert("LK_Channel", v);
    }

    public Cursor getChannel(long localChannelId) {
        return first(CHANNEL_SELECT + "WHERE c._id = ?", localChannelId);
    }

    public Cursor getChannelCursor(long localChannelId) {
        return getChannel(localChannelId);
    }

    public Cursor getSubscribedChannel(long localChannelId) {
        return getChannel(localChannelId);
    }

    public Cursor getUnsubscribedChannelCursor(long localChannelId) {
        return getChannel(localChannelId);
    }

    public long getChannelIdByServerId(long serverChannelId) {
        return longOf("SELECT _id FROM LK_Channel WHERE ChannelServerID = ? ORDER BY IsSubscribed DESC, _id LIMIT 1", serverChannelId);
    }

    public long getChannelRowIdByServerId(long serverChannelId) {
        return getChannelIdByServerId(serverChannelId);
    }

    public long getLocalChannelId(long serverChannelId) {
        return getChannelIdByServerId(serverChannelId);
    }

    public long getServerChannelId(long localChannelId) {
        return longOf("SELECT ChannelServerID FROM LK_Channel WHERE _id = ?", localChannelId);
    }

    public long getChannelServerId(long localChannelId) {
        return getServerChannelId(localChannelId);
    }

    public long getChannelIdByHandle(String handle) {
        if (handle == null) return 0;
        String h = handle.startsWith("@") ? handle.substring(1) : handle;
        return longOf("SELECT _id FROM LK_Channel WHERE ChannelHandle IN (?, ?) OR AccountHandle IN (?, ?)"
                + " ORDER BY IsSubscribed DESC, _id LIMIT 1", h, "@" + h, h, "@" + h);
    }

    public long getChannelRowIdByCode(String channelCode) {
        return getChannelIdByHandle(channelCode);
    }

    /** Name by SERVER channel id. */
    public String getChannelName(long channelId) {
        return stringOf("SELECT ChannelName FROM LK_Channel WHERE ChannelServerID = ? ORDER BY IsSubscribed DESC LIMIT 1", channelId);
    }

    public String getChannelNameByServerId(long serverChannelId) {
        return getChannelName(serverChannelId);
    }

    /** Name by LOCAL channel id. */
    public String getSubscriberData(long localChannelId) {
        return stringOf("SELECT ChannelName FROM LK_Channel WHERE _id = ?", localChannelId);
    }

    public int getChannelType(long serverChannelId) {
        return intOf("SELECT ChannelType FROM LK_Channel WHERE ChannelServerID = ? ORDER BY IsSubscribed DESC LIMIT 1", serverChannelId);
    }

    /** 1 = message list (directory channels), otherwise the kast list. */
    public int getChannelListType(long serverChannelId) {
        return intOf("SELECT ChannelDirectoryType FROM LK_Channel WHERE ChannelServerID = ? ORDER BY IsSubscribed DESC LIMIT 1", serverChannelId) > 0 ? 1 : 0;
    }

    public long getParentChannelId(long localChannelId) {
        long parent = longOf("SELECT ParentChannelID FROM LK_Channel WHERE _id = ?", localChannelId);
        return parent != 0 ? parent : localChannelId;
    }

    public boolean isChannelSubscribed(long serverChannelId) {
        return exists("SELECT 1 FROM LK_Channel WHERE ChannelServerID = ? AND IsSubscribed = 1", serverChannelId);
    }

    public boolean isSubscribed(long serverChannelId) {
        return isChannelSubscribed(serverChannelId);
    }

    public boolean channelExists(long serverChannelId) {
        return exists("SELECT 1 FROM LK_Channel WHERE ChannelServerID = ?", serverChannelId);
    }

    public boolean isChannelAvailable(long serverChannelId) {
        return channelExists(serverChannelId);
    }

    public boolean hasSubscribedChannels() {
        return exists("SELECT 1 FROM LK_Channel WHERE IsSubscribed = 1 AND IsSystemChannel = 0 AND SubscApprovalStatus = 1");
    }

    public int getChannelSubscriptionState(long serverChannelId) {
        return intOf("SELECT SubscApprovalStatus FROM LK_Channel WHERE ChannelServerID = ? ORDER BY IsSubscribed DESC LIMIT 1", serverChannelId);
    }

    /** The user may post forms in the channel: author rights on an approved subscription. */
    public boolean canSubmitForm(long serverChannelId) {
        return exists("SELECT 1 FROM LK_Channel WHERE ChannelServerID = ? AND IsSubscribed = 1 AND SubscApprovalStatus = 1"
                + " AND (AuthorType > 0 OR SubscriberAuthorType > 0)", serverChannelId);
    }

    public boolean canSubmitForms(long serverChannelId) {
        return canSubmitForm(serverChannelId);
    }

    public void deleteChannel(long localChannelId) {
        removeChannelRecords(localChannelId);
        delete("LK_Channel", "_id = ?", localChannelId);
    }

    public Cursor getDeletedChannels() {
        return query("SELECT _id, _id AS ChannelID, ChannelServerID FROM LK_Channel WHERE IsDeleted = 1");
    }

    /** Drops the channel's kasts, polls, threads and messages; the channel row stays, unsubscribed. */
    public void removeChannelRecords(long localChannelId) {
        delete("LK_ChatMessage", "PThreadID IN (SELECT t._id FROM LK_ChatThread t WHERE t.ChannelID = ?"
                + " OR t.KastID IN (SELECT k._id FROM LK_Kast k WHERE k.ChannelID = ?))", localChannelId, localChannelId);
        delete("LK_ChatThread", "ChannelID = ? OR KastID IN (SELECT k._id FROM LK_Kast k WHERE k.ChannelID = ?)",
                localChannelId, localChannelId);
        delete("LK_PollOption", "KastID IN (SELECT k._id FROM LK_Kast k WHERE k.ChannelID = ?)", localChannelId);
        delete("LK_Kast", "ChannelID = ?", localChannelId);
        update("LK_Channel", values("IsSubscribed", 0, "SubscApprovalStatus", 3), "_id = ?", localChannelId);
    }

    public void deleteChannelKasts(long serverChannelId) {
        long id = getChannelIdByServerId(serverChannelId);
        delete("LK_PollOption", "KastID IN (SELECT k._id FROM LK_Kast k WHERE k.KastsChannelServerID = ?)", serverChannelId);
        delete("LK_Kast", "KastsChannelServerID = ? OR ChannelID = ?", serverChannelId, id);
        delete("LK_CabinetFolder", "ChannelServerID = ?", serverChannelId);
    }

    public void setSubscriptionActive(long serverChannelId, int active) {
        update("LK_Channel", values("IsSubscribed", active), "ChannelServerID = ?", serverChannelId);
    }

    public void markChannelOpened(long localChannelId) {
        update("LK_Channel", values("LastOpenedOn", now()), "_id = ?", localChannelId);
        update("LK_Kast", values("HasNewUpdate", 0), "ChannelID = ? AND HasNewUpdate = 1 AND IsRead = 1", localChannelId);
    }

    /** Unread counts and last-message columns are worked out when read; only the update time is kept. */
    public void refreshChannel(long localChannelId) {
        updateLastUpdate(localChannelId);
    }

    public void updateChannelUnread(long localChannelId) {
        updateLastUpdate(localChannelId);
    }

    public void updateChannelLastKast(long localChannelId, long kastId) {
        update("LK_Kast", values("HasNewUpdate", 0), "_id = ?", kastId);
        updateLastUpdate(localChannelId);
    }

    public long getLastUpdate(long localChannelId) {
        return longOf("SELECT LastUpdate FROM LK_Channel WHERE _id = ?", localChannelId);
    }

    public void updateLastUpdate(long localChannelId) {
        update("LK_Channel", values("LastUpdate", System.currentTimeMillis()), "_id = ?", localChannelId);
    }

    public long getUserIdForChannel(long localChannelId) {
        return getLastUpdate(localChannelId);
    }

    public Cursor getPagingState(long localChannelId) {
        return query("SELECT FirstServerKastID, HasPreviousKasts, LoadPreviousKast FROM LK_Channel WHERE _id = ?", localChannelId);
    }

    public long getFirstServerKastId(long localChannelId) {
        return longOf("SELECT MIN(KastServerID) FROM LK_Kast WHERE ChannelID = ? AND KastServerID > 0", localChannelId);
    }

    public long getFirstKastId(long localChannelId) {
        return getFirstServerKastId(localChannelId);
    }

    public void setChannelSyncTime(long serverChannelId, long millis) {
        update("LK_Channel", values("SyncTime", millis), "ChannelServerID = ?", serverChannelId);
    }

    public void saveChannelRange(Long localChannelId, int rangeKm) {
        setKastReceivingRadius(localChannelId == null ? 0 : localChannelId, rangeKm);
    }

    public void setChannelLogo(String fileName, long localChannelId) {
        update("LK_Channel", values("ChannelLogo", fileName), "_id = ?", localChannelId);
    }

    public int getUnreadCount(int channelType) {
        Object[] g = typeGroup(channelType);
        return intOf("SELECT COUNT(*) FROM LK_Kast k JOIN LK_Channel c ON k.ChannelID = c._id"
                + " WHERE (? = '0' OR c.ChannelType IN (?, ?)) AND c.IsSubscribed = 1 AND k.IsRead = 0 AND k.IsDeleted = 0", g);
    }

    /** Home's channel groups (HomeActivity.onCreate): 0 every type, 1 broadcasts 1 and 2, 2 chats 4 and 5, else that type. */
    static Object[] typeGroup(int channelType) {
        int lo = channelType == 1 ? 1 : channelType == 2 ? 4 : channelType;
        int hi = channelType == 1 ? 2 : channelType == 2 ? 5 : channelType;
        return new Object[]{channelType, lo, hi};
    }

    public int getBadgeCount() {
        return intOf("SELECT COUNT(*) FROM LK_Kast k JOIN LK_Channel c ON k.ChannelID = c._id"
                + " WHERE c.IsSubscribed = 1 AND k.IsRead = 0 AND k.IsDeleted = 0")
                + intOf("SELECT COUNT(*) FROM LK_ChatMessage WHERE IsRead = 0 AND IsMyMsg = 0");
    }

    public String getUnreadSummary() {
        Cursor c = query("SELECT COUNT(*), COUNT(DISTINCT k.ChannelID) FROM LK_Kast k JOIN LK_Channel c ON k.ChannelID = c._id"
                + " WHERE c.IsSubscribed = 1 AND k.IsRead = 0 AND k.IsDeleted = 0");
        int kasts = 0, channels = 0;
        if (c.moveToFirst()) {
            kasts = c.getInt(0);
            channels = c.getInt(1);
        }
        c.close();
        return kasts + (kasts == 1 ? " new kast" : " new kasts") + " in " + channels + (channels == 1 ? " channel" : " channels");
    }

    public String getUnreadChatSummary() {
        Cursor c = query("SELECT COUNT(*), COUNT(DISTINCT PThreadID) FROM LK_ChatMessage WHERE IsRead = 0 AND IsMyMsg = 0");
        int messages = 0, threads = 0;
        if (c.moveToFirst()) {
            messages = c.getInt(0);
            threads = c.getInt(1);
        }
        c.close();
        return messages + (messages == 1 ? " new message" : " new messages") + " in " + threads + (threads == 1 ? " chat" : " chats");
    }

    public int getChannelNotificationState(long serverChannelId) {
        return intOf("SELECT IsEnabledNotification FROM LK_Channel WHERE ChannelServerID = ? ORDER BY IsSubscribed DESC LIMIT 1", serverChannelId);
    }

    public int getChannelMuteState(long serverChannelId) {
        return intOf("SELECT IsNotificationMute FROM LK_Channel WHERE ChannelServerID = ? ORDER BY IsSubscribed DESC LIMIT 1", serverChannelId);
    }

    public int getChannelChatState(long serverChannelId) {
        return intOf("SELECT ChannelChatState FROM LK_Channel WHERE ChannelServerID = ? ORDER BY IsSubscribed DESC LIMIT 1", serverChannelId);
    }

    public Cursor getSubscriptionCursor(long serverChannelId) {
        return first(CHANNEL_SELECT + "WHERE c.ChannelServerID = ? AND c.IsSubscribed = 1", serverChannelId);
    }

    public int countChannelRecords(long serverChannelId) {
        return intOf("SELECT COUNT(*) FROM LK_Kast WHERE KastsChannelServerID = ? AND IsDeleted = 0", serverChannelId);
    }

    public Cursor getSubscribedChannels(int channelType) {
        return query(CHANNEL_SELECT + "WHERE c.IsSubscribed = 1 AND (? = '0' OR c.ChannelType IN (?, ?))"
                + " ORDER BY MAX(KastDate, ChatDate) DESC, c.SortOrder, c._id", typeGroup(channelType));
    }

    public Cursor searchSubscribedChannels(int channelType, String text) {
        Object[] g = typeGroup(channelType);
        return query(CHANNEL_SELECT + "WHERE c.IsSubscribed = 1 AND (? = '0' OR c.ChannelType IN (?, ?))"
                + " AND (c.ChannelName LIKE ? OR c.ChannelHandle LIKE ? OR c.ChannelDesc LIKE ?)"
                + " ORDER BY MAX(KastDate, ChatDate) DESC, c.SortOrder, c._id", g[0], g[1], g[2], like(text), like(text), like(text));
    }

    // ------------------------------------------------------------------ F. per-channel user settings

    public void setNotificationEnabled(long localChannelId, int enabled) {
        update("LK_Channel", values("IsEnabledNotification", enabled), "_id = ?", localChannelId);
    }

    public void setNotificationMuted(long localChannelId, int muted) {
        update("LK_Channel", values("IsNotificationMute", muted), "_id = ?", localChannelId);
    }

    public void setHasAutoDeleteKast(long localChannelId, int on) {
        update("LK_Channel", values("HasAutoDeleteKast", on), "_id = ?", localChannelId);
    }

    public void setAutoDeleteIncludeUnread(long localChannelId, int on) {
        update("LK_Channel", values("AutoDeleteIncludeUnRead", on), "_id = ?", localChannelId);
    }

    public void setAutoDeleteDays(long localChannelId, int days) {
        update("LK_Channel", values("AutoDeleteDays", days), "_id = ?", localChannelId);
    }

    public void setKastReceivingRadius(long localChannelId, int km) {
        update("LK_Channel", values("KastReceivingRadious", km, "KastReceiveByUserSetting", 1), "_id = ?", localChannelId);
    }

    public void setAutoJoinOnGroupDiss(long localChannelId, int flag) {
        update("LK_Channel", values("AutoJoinOnGroupDiss", flag), "_id = ?", localChannelId);
    }

    /** Forgets the saved answer of an intro form. */
    public void clearSubscription(long introFormId) {
        delete("LK_FormData", "FormServerID = ?", introFormId);
    }

    public Cursor getAutoDeleteSettings() {
        return query("SELECT _id, AutoDeleteDays, AutoDeleteIncludeUnRead FROM LK_Channel WHERE HasAutoDeleteKast = 1 AND IsSubscribed = 1");
    }

    public Cursor getExpiredKasts(long localChannelId, int days, int includeUnread) {
        return query("SELECT _id, ChannelID FROM LK_Kast WHERE ChannelID = ? AND ReceivedOn <> ''"
                + " AND ReceivedOn < datetime('now', ?) AND IsBookMarked = 0 AND (IsRead = 1 OR ? = '1')",
                localChannelId, "-" + days + " days", includeUnread);
    }

    public void deleteExpiredKasts(long localChannelId) {
        Cursor c = query("SELECT _id FROM LK_Kast WHERE ChannelID = ? AND ExpiryDate <> '' AND ExpiryDate < ?", localChannelId, now());
        while (c.moveToNext()) deleteKast(c.getLong(0), localChannelId);
        c.close();
    }

    // ------------------------------------------------------------------ G. directory, categories, white-label channels

    public Cursor getChannelList() {
        return query(CHANNEL_SELECT + "WHERE c.IsDeleted = 0 ORDER BY c.IsSubscribed DESC, c.CategoryWeight, c.SortOrder, c.ChannelName");
    }

    public Cursor getChannels(int categoryId, int pageIndex) {
        return query(CHANNEL_SELECT + "WHERE c.IsSystemChannel = 0 AND c.IsDeleted = 0 AND (? = '0' OR c.ChannelCategoryServerID = ?)"
                + " ORDER BY c.SortOrder, c.ChannelName LIMIT ? OFFSET ?", categoryId, categoryId, PAGE_SIZE, pageIndex * PAGE_SIZE);
    }

    public Cursor searchChannelsPage(int page, String text, int categoryId) {
        return query(CHANNEL_SELECT + "WHERE c.IsSystemChannel = 0 AND c.IsDeleted = 0 AND (? = '0' OR c.ChannelCategoryServerID = ?)"
                + " AND (c.ChannelName LIKE ? OR c.ChannelHandle LIKE ? OR c.ChannelDesc LIKE ?)"
                + " ORDER BY c.SortOrder, c.ChannelName LIMIT ? OFFSET ?", categoryId, categoryId, like(text), like(text), like(text),
                PAGE_SIZE, page * PAGE_SIZE);
    }

    public Cursor getCategories() {
        return query("SELECT * FROM LK_Category ORDER BY CategoryWeight, ChannelCategory");
    }

    public boolean hasCategories() {
        return exists("SELECT 1 FROM LK_Category");
    }

    protected void saveCategory(Bundle b) {
        long catId = bl(b, "catid");
        if (catId == 0) return;
        ContentValues v = fromBundle(new ContentValues(), b, "category", "ChannelCategory", "icontext", "IconText",
                "iconcolor", "IconColor", "isurlicon", "IsIconURL", "categoryweight", "CategoryWeight");
        if (update("LK_Category", v, "ServerCatID = ?", catId) == 0) {
            v.put("ServerCatID", catId);
            insert("LK_Category", v);
        }
    }

    /** Upserts a directory channel by server id; a subscribed row keeps its subscription state. */
    public void saveWhitelabelChannel(Bundle b) {
        long serverId = bl(b, "serverchannelid");
        ContentValues v = fromBundle(new ContentValues(), b, XMPP_CHANNEL_KEYS);
        long id = getChannelIdByServerId(serverId);
        if (id != 0) {
            v.remove("IsSubscribed");
            update("LK_Channel", v, "_id = ?", id);
        } else {
            v.put("ChannelServerID", serverId);
            if (v.containsKey("ChannelHandle")) v.put("AccountHandle", v.getAsString("ChannelHandle"));
            v.put("IsSubscribed", 0);
            v.put("SubscApprovalStatus", 3);
            insert("LK_Channel", v);
        }
        saveCategory(b);
    }

    public void deleteWhitelabelChannel(long serverChannelId) {
        delete("LK_Channel", "ChannelServerID = ? AND IsSubscribed = 0", serverChannelId);
    }

    public void saveChannelSortOrder(Bundle b) {
        String[] ids = bs(b, "serverchannelids").split(",");
        String[] orders = bs(b, "channelsortorder").split(",");
        for (int i = 0; i < ids.length; i++) {
            try {
                long id = Long.parseLong(ids[i].trim());
                int order = i < orders.length ? Integer.parseInt(orders[i].trim()) : i;
                update("LK_Channel", values("SortOrder", order), "ChannelServerID = ?", id);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    public void updateChannelCategory(Bundle b) {
        saveCategory(b);
        long serverId = bl(b, "serverchannelid");
        if (serverId != 0) {
            update("LK_Channel", fromBundle(new ContentValues(), b, "category", "ChannelCategory", "catid", "ChannelCategoryServerID",
                    "categoryweight", "CategoryWeight", "caticon", "ChannelCategoryIcon"), "ChannelServerID = ?", serverId);
        } else if (bl(b, "catid") != 0) {
            update("LK_Channel", fromBundle(new ContentValues(), b, "category", "ChannelCategory",
                    "categoryweight", "CategoryWeight"), "ChannelCategoryServerID = ?", bl(b, "catid"));
        }
    }

    public void updateChannelProperties(Bundle b) {
        ContentValues v = fromBundle(new ContentValues(), b, XMPP_CHANNEL_KEYS);
        v.remove("IsSubscribed");
        String field = bs(b, "fieldname");
        if (!field.isEmpty() && hasColumn("LK_Channel", field)) v.put(field, bs(b, "fieldvalue"));
        update("LK_Channel", v, "ChannelServerID = ?", bl(b, "serverchannelid"));
    }

    public void updateSubscriberCount(Bundle b) {
        update("LK_Channel", values("TotalSubscriberCount", bl(b, "subcount")), "ChannelServerID = ?", bl(b, "serverchannelid"));
    }

    public void updateChannelAuthor(Bundle b) {
        ContentValues v = fromBundle(new ContentValues(), b, "authtype", "AuthorType", "subkasttype", "SubscriberAuthorType");
        if (!v.containsKey("AuthorType")) fromBundle(v, b, "authtyp", "AuthorType");
        update("LK_Channel", v, "ChannelServerID = ?", bl(b, "serverchannelid"));
    }

    public void saveDirectoryProperties(Bundle b) {
        long serverId = bl(b, "serverchannelid");
        if (serverId != 0) update("LK_Channel", fromBundle(new ContentValues(), b, "dirtype", "ChannelDirectoryType"),
                "ChannelServerID = ?", serverId);
        if (b != null && b.containsKey("summaryfields")) {
            delete("LK_SummaryField", null);
            String[] fields = bs(b, "summaryfields").split(",");
            for (int i = 0; i < fields.length; i++) {
                if (!fields[i].trim().isEmpty()) insert("LK_SummaryField", values("SummaryFieldName", fields[i].trim(), "SortOrder", i));
            }
        }
    }

    public Cursor getSummaryFields() {
        return query("SELECT SummaryFieldName FROM LK_SummaryField ORDER BY SortOrder");
    }

    public boolean hasRegularLocationChannel() {
        return exists("SELECT 1 FROM LK_Channel WHERE IsSubscribed = 1 AND ReqRegularIntervalLoc = 1");
    }

    public boolean hasActiveKasts(long serverChannelId) {
        return exists("SELECT 1 FROM LK_Kast k JOIN LK_Channel c ON k.ChannelID = c._id WHERE c.ChannelServerID = ? AND k.IsDeleted = 0",
                serverChannelId);
    }

    // ------------------------------------------------------------------ H. kasts

    static String lastKastChat(String col, String alias, String dflt) {
        return "IFNULL((SELECT km." + col + " FROM LK_ChatMessage km JOIN LK_ChatThread kt ON km.PThreadID = kt._id"
                + " WHERE kt.KastID = k._id ORDER BY km._id DESC LIMIT 1), " + dflt + ") AS " + alias;
    }

    /** A kast row joined with its channel and the last chat message of its threads. */
    static final String KAST_SELECT = "SELECT k.*, IFNULL(c.ChannelName, '') AS ChannelName, IFNULL(c.ChannelHandle, '') AS ChannelHandle, "
            + "IFNULL(c.ChannelCategory, '') AS ChannelCategory, IFNULL(c.ChannelLogo, '') AS ChannelLogo, "
            + "IFNULL(c.ChannelType, 0) AS ChannelType, IFNULL(c.ChannelDirectoryType, 0) AS ChannelDirectoryType, "
            + "IFNULL(c.AuthorType, 0) AS AuthorType, IFNULL(c.SubscriberAuthorType, 0) AS SubscriberAuthorType, "
            + "IFNULL(c.SubscApprovalStatus, 0) AS SubscApprovalStatus, IFNULL(c.ChannelServerID, k.KastsChannelServerID) AS ChannelServerID, "
            + "(SELECT COUNT(*) FROM LK_ChatMessage cm JOIN LK_ChatThread ct ON cm.PThreadID = ct._id"
            + " WHERE ct.KastID = k._id AND cm.IsRead = 0 AND cm.IsMyMsg = 0) AS ChatUnreadCount, "
            + lastKastChat("MessageContentType", "MessageContentType", "0") + ", "
            + lastKastChat("MessageContent", "MessageContent", "''") + ", "
            + lastKastChat("IsMyMsg", "IsMyMsg", "0") + ", "
            + lastKastChat("MessageDelveryStatus", "MessageDelveryStatus", "0") + ", "
            + lastKastChat("MsgFromName", "MsgFromName", "''") + ", "
            + lastKastChat("CreatedDate", "CreatedDate", "''") + ", "
            + lastKastChat("IsRead", "isChatRead", "1")
            + " FROM LK_Kast k LEFT JOIN LK_Channel c ON c._id = k.ChannelID ";

    /** XMPP kast keys (XmppMessageHandler.parseElement) and their LK_Kast columns. */
    static final String[] KAST_KEYS = {"serverkastid", "KastServerID", "serverchannelid", "KastsChannelServerID",
            "msgtype", "MsgType", "title", "Title", "description", "Description", "kastsummary", "MsgSummary",
            "url", "URL", "urltype", "URLType", "urlcontent", "URLPath", "sourceurl", "SourceURL",
            "createdon", "CreatedOn", "updtdon", "KastUpdatedOn", "kastedby", "KastedBy", "ocn", "OrginKastChannel",
            "isshareable", "IsKastShareable", "candelete", "CanDelete", "lat", "LocationLat", "long", "LocationLong",
            "callbacknumber", "CallBackNumber", "chatmobilenumber", "chatmobilenumber", "kastchattype", "KastChatType",
            "mediasize", "MediaSize", "kc", "KastContentType", "clsid", "KastClassificationID",
            "clsstate", "KastClassificationStatusID", "pt", "PaymentType", "pd", "PaymentDesc", "pa", "PaymentAmount",
            "pc", "PaymentCurrency", "linkid", "LinkID", "linktype", "LinkType", "linkchannelid", "LinkedChannelId",
            "uid", "Uid", "durl", "DescURL", "status", "ApprovalStatus", "expdate", "ExpiryDate",
            "hasexpiry", "HasExpiry", "expirydate", "SurveyExpiryDate", "surveyid", "SurveyID",
            "folderid", "FolderID", "foldername", "FolderName", "formid", "ServerFromId", "question", "Question", "endson", "PollEndDateTime",
            "isanonymous", "IsAnonymous", "resulttype", "ResultType", "showcount", "ShowCount", "pollnode", "PollNode",
            "pollnodehost", "PollNodeHost", "isparticipated", "IsParticipated"};

    /** Applies a channel-subscription message to the channel row; false when the channel is unknown. */
    protected boolean applyChannelStatus(Bundle b, String msgtype) {
        long serverId = bl(b, "serverchannelid");
        ContentValues v = fromBundle(new ContentValues(), b, XMPP_CHANNEL_KEYS);
        v.remove("IsSubscribed");
        switch (msgtype) {
            case "CHANNEL_SUBAPPROVAL":
                v.put("IsSubscribed", 1);
                v.put("SubscApprovalStatus", 1);
                break;
            case "CHANNEL_SUBAPPROVAL_WAITING":
                v.put("IsSubscribed", 1);
                v.put("SubscApprovalStatus", 0);
                break;
            case "CHANNEL_SUBREJECT":
            case "USER_UNSUBSCRIBE":
                v.put("IsSubscribed", 0);
                v.put("SubscApprovalStatus", 3);
                break;
            case "OWNER_UNSUBSCRIBE":
                v.put("SubscApprovalStatus", 2);
                break;
            default:
                break;
        }
        if (channelExists(serverId)) {
            update("LK_Channel", v, "ChannelServerID = ?", serverId);
            return true;
        }
        if (!v.containsKey("IsSubscribed") || !v.containsKey("ChannelName")) return false;
        v.put("ChannelServerID", serverId);
        return insert("LK_Channel", v) > 0;
    }

    protected int kastCategory(Bundle b, String msgtype) {
        if (msgtype.startsWith("POLL")) return 2;
        if (msgtype.equals("SURVEY") || !bs(b, "xmldata").isEmpty() || bl(b, "formid") != 0) return 3;
        return 1;
    }

    /** Stores a kast (or updates the stored copy of the same server kast); returns its local _id, 0 if not stored. */
    protected long storeKast(Bundle b, int category) {
        long serverChannelId = bl(b, "serverchannelid");
        long channelId = getChannelIdByServerId(serverChannelId);
        if (channelId == 0) return 0;
        ContentValues v = fromBundle(new ContentValues(), b, KAST_KEYS);
        v.put("ChannelID", channelId);
        v.put("KastCategeory", category);
        if (category == 3 && !bs(b, "xmldata").isEmpty()) v.put("Description", bs(b, "xmldata"));
        if (b.containsKey("kastsummary")) v.put("HasSummary", bs(b, "kastsummary").isEmpty() ? 0 : 1);
        if ("KAST_APPROVAL_RECEIPT".equals(bs(b, "msgtype")) || "POLL_APPROVAL_RECEIPT".equals(bs(b, "msgtype"))) {
            v.put("IsApprovalReceipt", 1);
        }
        long serverKastId = bl(b, "serverkastid");
        long id = serverKastId == 0 ? 0 : getKastIdByServerId(serverKastId);
        if (id != 0) {
            v.put("HasNewUpdate", 1);
            v.put("IsDeleted", 0);
            update("LK_Kast", v, "_id = ?", id);
            return id;
        }
        v.put("ReceivedOn", now());
        if (!v.containsKey("CreatedOn")) v.put("CreatedOn", now());
        if (bi(b, "notify") == 0 && b.containsKey("notify")) v.put("IsRead", 1);
        return insert("LK_Kast", v);
    }

    public boolean saveKast(Bundle b, Object opts) {
        String msgtype = bs(b, "msgtype");
        switch (msgtype) {
            case "USER_UNSUBSCRIBE":
            case "OWNER_UNSUBSCRIBE":
            case "CHANNEL_SUBAPPROVAL":
            case "CHANNEL_SUBREJECT":
            case "CHANNEL_SUBAPPROVAL_WAITING":
            case "CHANNEL_NOOPERATION": {
                boolean applied = applyChannelStatus(b, msgtype);
                if (applied && bl(b, "serverkastid") != 0) storeKast(b, 1);
                return applied;
            }
            default:
                return storeKast(b, kastCategory(b, msgtype)) > 0;
        }
    }

    public boolean saveKast(Bundle b) {
        return saveKast(b, null);
    }

    public String getKastUid(long serverKastId) {
        String uid = stringOf("SELECT Uid FROM LK_Kast WHERE KastServerID = ?", serverKastId);
        try {
            Double.parseDouble(uid);
            return uid;
        } catch (NumberFormatException e) {
            return "0";
        }
    }

    public void updateKastMessage(Bundle b) {
        ContentValues v = fromBundle(new ContentValues(), b, KAST_KEYS);
        v.remove("KastServerID");
        v.remove("MsgType");
        if (!bs(b, "xmldata").isEmpty()) v.put("Description", bs(b, "xmldata"));
        v.put("HasNewUpdate", 1);
        v.put("IsRead", 0);
        update("LK_Kast", v, "KastServerID = ?", bl(b, "serverkastid"));
    }

    public void updatePreviousKastStatus(Bundle b) {
        long serverId = bl(b, "serverchannelid");
        // FirstServerKastID stays 0: kasts are stored on other threads while this runs, so the inbox reads the
        // oldest one when it asks (KastInboxFragment.loadPagingState)
        update("LK_Channel", values("HasPreviousKasts", bi(b, "haskast")), "ChannelServerID = ?", serverId);
    }

    public void saveApprovalAck(Bundle b) {
        update("LK_Kast", values("ApprovalStatus", bi(b, "status"), "IsApprovalReceipt", 1),
                "KastServerID = ?", bl(b, "serverkastid"));
    }

    public void saveSubscriptionRequestAck(Bundle b) {
        update("LK_Channel", values("SubscApprovalStatus", bi(b, "status")), "ChannelServerID = ?", bl(b, "serverchannelid"));
    }

    public boolean updateKastState(Bundle b) {
        ContentValues v = fromBundle(new ContentValues(), b, "clsid", "KastClassificationID", "clsstate", "KastClassificationStatusID");
        if (!v.containsKey("KastClassificationStatusID")) fromBundle(v, b, "stateid", "KastClassificationStatusID");
        return update("LK_Kast", v, "KastServerID = ?", bl(b, "serverkastid")) > 0;
    }

    /**
     * DELETE_REQUEST: type 1 deletes kasts (kastdeltype 1 = those in "kasts", otherwise every kast of
     * the channel), type 2 removes a channel, type 3 wipes the user's data. Adds "localChannelId".
     */
    public Bundle processDeleteRequest(Bundle b) {
        int type = bi(b, "type");
        long serverChannelId = bl(b, "serverchannelid");
        if (serverChannelId == 0 && type == 2) serverChannelId = bl(b, "id");
        long localChannelId = getChannelIdByServerId(serverChannelId);
        switch (type) {
            case 1: {
                String list = bs(b, "kasts");
                if (list.isEmpty() && bl(b, "serverkastid") != 0) list = String.valueOf(bl(b, "serverkastid"));
                if (list.isEmpty() && bl(b, "id") != 0 && bi(b, "kastdeltype") == 1) list = String.valueOf(bl(b, "id"));
                if (!list.isEmpty()) {
                    ArrayList<Object> kasts = ids(list);
                    update("LK_Kast", values("IsDeleted", 1), "KastServerID IN " + marks(kasts), kasts.toArray());
                } else if (localChannelId != 0) {
                    update("LK_Kast", values("IsDeleted", 1), "ChannelID = ?", localChannelId);
                }
                break;
            }
            case 2:
                if (localChannelId != 0) {
                    update("LK_Kast", values("IsDeleted", 1), "ChannelID = ?", localChannelId);
                    update("LK_Channel", values("IsDeleted", 1, "IsSubscribed", 0, "SubscApprovalStatus", 2), "_id = ?", localChannelId);
                }
                break;
            case 3:
                clearDeviceData();
                break;
            default:
                break;
        }
        b.putLong("localChannelId", localChannelId);
        return b;
    }

    public boolean deleteKast(long localKastId, long localChannelId) {
        delete("LK_ChatMessage", "PThreadID IN (SELECT _id FROM LK_ChatThread WHERE KastID = ?)", localKastId);
        delete("LK_ChatThread", "KastID = ?", localKastId);
        delete("LK_PollOption", "KastID = ?", localKastId);
        return delete("LK_Kast", "_id = ?", localKastId) > 0;
    }

    public Cursor getPendingDeletedKasts() {
        return query("SELECT _id, ChannelID FROM LK_Kast WHERE IsDeleted = 1");
    }

    public void setKastRead(long localKastId, int read) {
        update("LK_Kast", values("IsRead", read, "IsMarkedRead", read), "_id = ?", localKastId);
    }

    public void setBookmark(long localKastId, int state, long userId) {
        update("LK_Kast", values("IsBookMarked", state, "BookMarkedOn", state == 1 ? now() : ""), "_id = ?", localKastId);
    }

    public void deleteBookmark(long localKastId) {
        update("LK_Kast", values("IsBookMarked", 0, "BookMarkedOn", ""), "_id = ?", localKastId);
    }

    public Cursor getBookmarks() {
        return query(KAST_SELECT + "WHERE k.IsBookMarked = 1 ORDER BY k.BookMarkedOn DESC");
    }

    public Cursor getKast(long localKastId) {
        return first(KAST_SELECT + "WHERE k._id = ?", localKastId);
    }

    public long getKastIdByServerId(long serverKastId) {
        return longOf("SELECT _id FROM LK_Kast WHERE KastServerID = ?", serverKastId);
    }

    public long getKastRowId(long serverKastId) {
        return getKastIdByServerId(serverKastId);
    }

    public long getKastLocalId(long serverKastId) {
        return getKastIdByServerId(serverKastId);
    }

    public boolean updateKastDescription(String text, long kastId) {
        return update("LK_Kast", values("Description", text, "DescDownloadStatus", 2), "_id = ?", kastId) > 0;
    }

    public void setDescDownloadStatus(long kastId, int status) {
        update("LK_Kast", values("DescDownloadStatus", status), "_id = ?", kastId);
    }

    public boolean hasPendingDescDownload(long serverChannelId) {
        return exists("SELECT 1 FROM LK_Kast WHERE KastsChannelServerID = ? AND DescURL <> '' AND DescDownloadStatus = 0", serverChannelId);
    }

    public String getPendingDescDownloads(long serverChannelId) {
        return stringOf("SELECT DescURL FROM LK_Kast WHERE KastsChannelServerID = ? AND DescURL <> '' AND DescDownloadStatus = 0"
                + " ORDER BY _id LIMIT 1", serverChannelId);
    }

    public void saveKastFormXml(long localKastId, String formXml) {
        update("LK_Kast", values("FormXml", formXml), "_id = ?", localKastId);
        Cursor c = query("SELECT KastServerID, KastsChannelServerID, ServerFromId FROM LK_Kast WHERE _id = ?", localKastId);
        if (c.moveToFirst()) {
            saveFormData(c.getLong(0), c.getLong(1), c.getLong(2), formXml);
        }
        c.close();
    }

    protected void saveFormData(long serverKastId, long serverChannelId, long formServerId, String xml) {
        ContentValues v = values("FormXml", xml);
        if (update("LK_FormData", v, "KastServerID = ? AND ChannelServerID = ? AND FormServerID = ?",
                serverKastId, serverChannelId, formServerId) == 0) {
            v.put("KastServerID", serverKastId);
            v.put("ChannelServerID", serverChannelId);
            v.put("FormServerID", formServerId);
            insert("LK_FormData", v);
        }
    }

    public void updateSurveyStatus(long surveyId, int status, String lat, String lon) {
        update("LK_Kast", values("SurveyStatus", status, "LocationLat", lat, "LocationLong", lon), "SurveyID = ?", surveyId);
    }

    /** Survey state of a kast: start = survey id, expiry and whether it was answered (trialOnly). Never null. */
    public Subscription2 getSurvey(long serverKastId, long serverChannelId) {
        Cursor c = query("SELECT SurveyID, HasExpiry, SurveyExpiryDate, SurveyStatus FROM LK_Kast WHERE KastServerID = ?"
                + " AND KastsChannelServerID = ?", serverKastId, serverChannelId);
        Subscription2 s;
        if (c.moveToFirst()) {
            s = new Subscription2(c.getLong(0), 0, System.currentTimeMillis(), 1, c.getInt(1) == 1, str(c, "SurveyExpiryDate"),
                    c.getInt(3) != 0);
        } else {
            s = new Subscription2(0, 0, System.currentTimeMillis(), 1, false, "", false);
        }
        c.close();
        return s;
    }

    /** Survey state of the kast with server id a, as getSurvey gives it; b (the kast's channel for KastActivity,
     *  a time for the list adapters) is not needed to find it. Never null. */
    public Subscription2 getSubscription(long a, long b) {
        return getSurvey(a, longOf("SELECT KastsChannelServerID FROM LK_Kast WHERE KastServerID = ?", a));
    }

    /** Kasts of one channel; channel 0 (the merged inbox) means every broadcast channel (types 1 and 2). */
    static final String IN_CHANNEL = "(k.ChannelID = ? OR ? = '0' AND c.ChannelType IN (1, 2)) ";

    /** The inbox's order: by the kast's own time (CreatedOn, then its server id), not by when it arrived here. */
    static final String NEWEST_FIRST = " ORDER BY k.CreatedOn DESC, k.KastServerID DESC, k._id DESC";

    public Cursor searchKasts(long localChannelId, String text) {
        return query(KAST_SELECT + "WHERE " + IN_CHANNEL + "AND k.IsDeleted = 0 AND (k.Title LIKE ? OR k.Description LIKE ?"
                + " OR k.MsgSummary LIKE ? OR k.Question LIKE ?)" + NEWEST_FIRST, localChannelId, localChannelId, like(text),
                like(text), like(text), like(text));
    }

    public Cursor getKastsByChannel(long localChannelId) {
        return query(KAST_SELECT + "WHERE " + IN_CHANNEL + "AND k.IsDeleted = 0" + NEWEST_FIRST, localChannelId, localChannelId);
    }

    public Cursor queryKastRow(long threadId, long rowId) {
        return query(KAST_SELECT + "WHERE k._id = ? AND (? = '0' OR k.ChannelID = ?)", rowId, threadId, threadId);
    }

    public String getChatStatus(long channelId, long threadId) {
        return stringOf("SELECT ChatThreadOneToOneStatus FROM LK_ChatThread WHERE _id = ?", threadId);
    }

    public int countUnread(long rowId, long threadId) {
        return intOf("SELECT COUNT(*) FROM LK_ChatMessage m JOIN LK_ChatThread t ON m.PThreadID = t._id"
                + " WHERE t.KastID = ? AND m.IsRead = 0 AND m.IsMyMsg = 0", rowId);
    }

    public Cursor getKasts(int kind) {
        return query(KAST_SELECT + "WHERE k.IsDeleted = 0 AND (? = '0' OR k.KastCategeory = ?)" + NEWEST_FIRST, kind, kind);
    }

    public Cursor getUnreadKasts() {
        return query(KAST_SELECT + "WHERE k.IsRead = 0 AND k.IsDeleted = 0" + NEWEST_FIRST);
    }

    /** The system (notification) channel as a Kast: kastId = local channel id, channelId = server id. */
    public Selection getNotifications(String userId) {
        long systemId = longOf("SELECT SystemChannelID FROM LK_Settings ORDER BY _id DESC LIMIT 1");
        Cursor c = query("SELECT _id, ChannelServerID, ChannelName, ChannelDesc FROM LK_Channel WHERE _id = ?", systemId);
        long id = 0, serverId = 0;
        String name = "", desc = "";
        if (c.moveToFirst()) {
            id = c.getLong(0);
            serverId = c.getLong(1);
            name = str(c, "ChannelName");
            desc = str(c, "ChannelDesc");
        }
        c.close();
        int unread = intOf("SELECT COUNT(*) FROM LK_Kast WHERE ChannelID = ? AND IsRead = 0 AND IsDeleted = 0", id);
        Kast kast = new Kast(id, serverId, name, desc, "", 0, 0, "", unread > 0 ? 0 : 1, 0, "", 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, new Date(), "", 0, 0, 0, 0, 0, "", "", 0, 1, new Date(), new Date(), desc, 0, 0);
        kast.unreadCount = unread;
        return new Selection(kast);
    }

    // ------------------------------------------------------------------ I. kast lists for the pager

    public Cursor getInboxKasts(long localChannelId) {
        return getKastsByChannel(localChannelId);
    }

    public Cursor getFilteredInboxKasts(long localChannelId, String searchText) {
        return searchKasts(localChannelId, searchText);
    }

    public Cursor getBookmarkedKasts() {
        return query(KAST_SELECT + "WHERE k.IsBookMarked = 1 ORDER BY k.BookMarkedOn DESC");
    }

    public Cursor getUnreadKasts(String idList) {
        ArrayList<Object> kasts = ids(idList);
        return query(KAST_SELECT + "WHERE k._id IN " + marks(kasts) + NEWEST_FIRST, kasts.toArray());
    }

    public Cursor getSubmittedForms(String idList) {
        ArrayList<Object> kasts = ids(idList);
        return query(KAST_SELECT + "WHERE k._id IN " + marks(kasts) + " ORDER BY k._id DESC", kasts.toArray());
    }

    public Cursor getChatKasts(long firstKastId) {
        return query(KAST_SELECT + "WHERE k.IsDeleted = 0 AND (k._id = ? OR k.KastChatType > 0) ORDER BY k._id = ? DESC, k._id DESC",
                firstKastId, firstKastId);
    }

    public Cursor getCabinetKasts(long serverChannelId, String folderName) {
        return query(KAST_SELECT + "WHERE k.KastsChannelServerID = ? AND k.IsDeleted = 0 AND (? = '' OR k.FolderName = ?"
                + " OR k.FolderID IN (SELECT f.FolderID FROM LK_CabinetFolder f WHERE f.ChannelServerID = ? AND f.FolderName = ?))"
                + " ORDER BY k._id DESC", serverChannelId, folderName, folderName, serverChannelId, folderName);
    }

    public Cursor getAutoSubmitForms(long kastId) {
        return query(KAST_SELECT + "WHERE k._id = ?", kastId);
    }

    /** Forms answered (survey kasts) or sent (their receipts) in the channel, for the gallery (Kast2 12-argument form). */
    public ArrayList<Kast2> getSubmittedForms(long serverChannelId) {
        ArrayList<Kast2> list = new ArrayList<>();
        Cursor c = query(KAST_SELECT + "WHERE k.KastsChannelServerID = ? AND k.KastCategeory = 3 AND k.IsDeleted = 0"
                + " AND (k.FormXml <> '' OR k.SurveyStatus <> 0 OR k.IsApprovalReceipt = 1) ORDER BY k._id DESC", serverChannelId);
        while (c.moveToNext()) {
            list.add(new Kast2(lng(c, "_id"), lng(c, "ChannelID"), lng(c, "KastServerID"), str(c, "Description"),
                    str(c, "CreatedOn"), str(c, "Title"), str(c, "ChannelName"), (int) lng(c, "URLPath"), (int) lng(c, "URLType"),
                    str(c, "URL"), str(c, "MediaPath"), lng(c, "MediaSize")));
        }
        c.close();
        return list;
    }

    // ------------------------------------------------------------------ J. polls

    public boolean savePoll(Bundle b, Object opts) {
        if (bs(b, "title").isEmpty()) b.putString("title", bs(b, "question"));     // the inbox row's title
        long kastId = storeKast(b, 2);
        if (kastId == 0) return false;
        int count = bi(b, "optionnos");
        if (count <= 0 || count > 5) count = 5;
        for (int i = 1; i <= count; i++) {
            String text = bs(b, "option" + i);
            if (text.isEmpty() && !b.containsKey("optionserverid" + i)) continue;
            ContentValues v = values("KastID", kastId, "OptionOrder", i, "OptionServerID", bl(b, "optionserverid" + i),
                    "\"Option\"", text, "\"Count\"", bl(b, "optioncount" + i));
            if (update("LK_PollOption", v, "KastID = ? AND OptionOrder = ?", kastId, i) == 0) insert("LK_PollOption", v);
        }
        updatePollTotal(kastId);
        return true;
    }

    protected void updatePollTotal(long kastId) {
        update("LK_Kast", values("TotalCount", longOf("SELECT SUM(\"Count\") FROM LK_PollOption WHERE KastID = ?", kastId)),
                "_id = ?", kastId);
    }

    public boolean updatePollResult(Bundle b) {
        long kastId = getKastIdByServerId(bl(b, "serverkastid"));
        if (kastId == 0) return false;
        for (int i = 1; i <= 5; i++) {
            if (!b.containsKey("optioncount" + i)) continue;
            long optionServerId = bl(b, "optionserverid" + i);
            if (optionServerId != 0) {
                update("LK_PollOption", values("\"Count\"", bl(b, "optioncount" + i)), "KastID = ? AND OptionServerID = ?",
                        kastId, optionServerId);
            } else {
                update("LK_PollOption", values("\"Count\"", bl(b, "optioncount" + i)), "KastID = ? AND OptionOrder = ?", kastId, i);
            }
        }
        updatePollTotal(kastId);
        if ("POLL_CLOSE".equals(bs(b, "msgtype"))) update("LK_Kast", values("IsPollClosed", 1), "_id = ?", kastId);
        return true;
    }

    public Cursor getPollKast(long localKastId) {
        return first("SELECT k.*, IFNULL(c.AuthorType, 0) AS AuthorType, IFNULL(c.ChannelName, '') AS ChannelName,"
                + " o._id AS PollOptID, IFNULL(o.OptionServerID, 0) AS OptionServerID, IFNULL(o.\"Option\", '') AS \"Option\","
                + " IFNULL(o.\"Count\", 0) AS \"Count\" FROM LK_Kast k LEFT JOIN LK_Channel c ON c._id = k.ChannelID"
                + " LEFT JOIN LK_PollOption o ON o.KastID = k._id WHERE k._id = ? ORDER BY o.OptionOrder LIMIT 5", localKastId);
    }

    public void closePoll(long serverKastId) {
        update("LK_Kast", values("IsPollClosed", 1), "KastServerID = ?", serverKastId);
    }

    public void markPollParticipated(long serverKastId) {
        update("LK_Kast", values("IsParticipated", 1), "KastServerID = ?", serverKastId);
    }

    /** getForm(long) reads the form master row (PreviewKastActivity, ContactFragment). */
    public Cursor getForm(long id) {
        return getFormCursor(id);
    }

    // ------------------------------------------------------------------ K. forms and saved answers

    public void saveFormMaster(Bundle b) {
        long formId = bl(b, "formid");
        ContentValues v = fromBundle(new ContentValues(), b, "formname", "FormName", "formhtml", "HtmlDataBody",
                "viewhtml", "ViewHtmlDataBody", "formfieldsxml", "XmlDataField", "formthumbnail", "FormThumbnail",
                "version", "Version", "editor", "Editor", "editortype", "EditorType", "formmode", "FormMode",
                "status", "Status", "serverchannelid", "ChannelServerID", "formkey", "FormKey");
        v.put("FieldDownloadStatus", 0);
        v.put("BodyDownloadStatus", 0);
        v.put("ViewBodyDownloadStatus", 0);
        if (update("LK_FormMaster", v, "FormID = ?", formId) == 0) {
            v.put("FormID", formId);
            if (!v.containsKey("FormKey")) v.put("FormKey", String.valueOf(formId));
            insert("LK_FormMaster", v);
        }
    }

    public void updateFormContent(Bundle b) {
        update("LK_FormMaster", fromBundle(new ContentValues(), b, "formhtml", "HtmlDataBody", "viewhtml", "ViewHtmlDataBody",
                "formfieldsxml", "XmlDataField", "formname", "FormName", "formthumbnail", "FormThumbnail"),
                "FormID = ?", bl(b, "formid"));
    }

    public void updateDownloadStatus(long formId, int part, int status) {
        String col = part == 1 ? "FieldDownloadStatus" : part == 2 ? "BodyDownloadStatus" : "ViewBodyDownloadStatus";
        update("LK_FormMaster", values(col, status), "FormID = ?", formId);
    }

    public void updateFormUrl(String url, String version, int availableOffline) {
        updateSettings(values("JSClintUrl", url, "JsMobileClintVersion", version, "JSAvailableOffline", availableOffline));
    }

    public boolean isScriptUpdateRequired(String url, String version, int x) {
        Cursor c = query("SELECT JsMobileClintVersion, JSAvailableOffline, JSClintUrl FROM LK_Settings ORDER BY _id DESC LIMIT 1");
        try {
            if (!c.moveToFirst()) return true;
            return c.getInt(1) == 0 || !String.valueOf(version).equals(c.getString(0)) || !String.valueOf(url).equals(c.getString(2));
        } finally {
            c.close();
        }
    }

    public Cursor getFormCursor(long formId) {
        return first("SELECT * FROM LK_FormMaster WHERE FormID = ?", formId);
    }

    protected FormFile formFile(Cursor c, long serverChannelId, String channelName) {
        return new FormFile(lng(c, "_id"), lng(c, "FormID"), serverChannelId, str(c, "FormName"), str(c, "FormName"),
                str(c, "XmlDataField"), str(c, "FormThumbnail"), str(c, "FormName"), channelName, 0, 0, 0);
    }

    /** A form the user can open in the channel, null when it is not stored. version = server channel id. */
    public FormFile getForm(long formServerId, long serverChannelId) {
        Cursor c = query("SELECT * FROM LK_FormMaster WHERE FormID = ?", formServerId);
        try {
            return c.moveToFirst() ? formFile(c, serverChannelId, getChannelName(serverChannelId)) : null;
        } finally {
            c.close();
        }
    }

    public FormFile getFormFile(long formServerId, long serverChannelId) {
        return getForm(formServerId, serverChannelId);
    }

    public ArrayList<FormFile> getFormsForChannel(long serverChannelId) {
        ArrayList<FormFile> list = new ArrayList<>();
        String name = getChannelName(serverChannelId);
        Cursor c = query("SELECT * FROM LK_FormMaster WHERE (ChannelServerID = ? OR ChannelServerID = 0) AND Status <> 4"
                + " ORDER BY FormName", serverChannelId);
        while (c.moveToNext()) list.add(formFile(c, serverChannelId, name));
        c.close();
        return list;
    }

    public long getFormServerId(String formKey) {
        return longOf("SELECT FormID FROM LK_FormMaster WHERE FormKey = ? OR FormID = ? OR FormName = ? ORDER BY _id LIMIT 1",
                formKey, formKey, formKey);
    }

    public long getFormServerIdByVersion(String key) {
        return getFormServerId(key);
    }

    public long getFormIdByCode(String formCode) {
        return getFormServerId(formCode);
    }

    public void updateFormStatus(String formKey, int status) {
        update("LK_FormMaster", values("Status", status), "FormKey = ? OR FormID = ?", formKey, formKey);
    }

    public boolean hasSavedForm(long serverKastId, long serverChannelId, long formServerId) {
        return exists("SELECT 1 FROM LK_FormData WHERE KastServerID = ? AND ChannelServerID = ? AND FormServerID = ?",
                serverKastId, serverChannelId, formServerId)
                || exists("SELECT 1 FROM LK_Payment WHERE KastServerID = ? AND ChannelServerID = ? AND FormServerID = ?",
                serverKastId, serverChannelId, formServerId);
    }

    public String getSavedFormXml(long serverKastId, long serverChannelId, long formServerId) {
        String xml = stringOf("SELECT FormXml FROM LK_FormData WHERE KastServerID = ? AND ChannelServerID = ? AND FormServerID = ?",
                serverKastId, serverChannelId, formServerId);
        if (!xml.isEmpty()) return xml;
        return stringOf("SELECT FormXMLData FROM LK_Payment WHERE KastServerID = ? AND ChannelServerID = ? AND FormServerID = ?"
                + " ORDER BY _id DESC LIMIT 1", serverKastId, serverChannelId, formServerId);
    }

    // ------------------------------------------------------------------ L. payments and shopping bag

    public void savePayment(Bundle b) {
        insert("LK_Payment", fromBundle(new ContentValues(), b, "kastServerId", "KastServerID", "channelServerId", "ChannelServerID",
                "formServerId", "FormServerID", "formXMLData", "FormXMLData", "lkTransId", "LKTransID", "gwTransId", "GWTransID",
                "paymentStatus", "PaymentStatus", "formSubmitStatus", "FormSubmitStatus", "amount", "Amount",
                "currency", "AmountCurrency", "paymentType", "PaymentType", "itemJsonArray", "ItemJsonArray"));
    }

    public Cursor getPayment(long serverKastId, long serverChannelId, long formServerId) {
        return query("SELECT * FROM LK_Payment WHERE KastServerID = ? AND ChannelServerID = ? AND FormServerID = ? ORDER BY _id DESC",
                serverKastId, serverChannelId, formServerId);
    }

    public void updatePaymentStatus(String lkTransId, int status) {
        update("LK_Payment", values("PaymentStatus", status), "LKTransID = ?", lkTransId);
        update("LK_ShoppingBag", values("Status", status), "LKTransID = ?", lkTransId);
    }

    public void savePaymentResult(Bundle b) {
        String id = bs(b, "txnid");
        update("LK_Payment", fromBundle(new ContentValues(), b, "gtxnid", "GWTransID", "status", "PaymentStatus",
                "txmessage", "TxMessage"), "LKTransID = ?", id);
        if (bi(b, "status") == 1) update("LK_ShoppingBag", values("Status", 1), "LKTransID = ?", id);
    }

    public Bundle getPaymentDetails(String lkTransId) {
        Bundle b = new Bundle();
        Cursor c = query("SELECT * FROM LK_Payment WHERE LKTransID = ? ORDER BY _id DESC LIMIT 1", lkTransId);
        if (c.moveToFirst()) {
            for (String col : c.getColumnNames()) b.putString(col, c.isNull(c.getColumnIndex(col)) ? "" : c.getString(c.getColumnIndex(col)));
        }
        c.close();
        return b;
    }

    /** An open (unpaid) bag holding items. */
    public boolean hasPaymentTransactions() {
        return exists("SELECT 1 FROM LK_ShoppingBag b JOIN LK_ShoppingBagItem i ON i.ShoppingBagId = b._id WHERE b.Status = 0");
    }

    public boolean hasTransactions() {
        return hasPaymentTransactions();
    }

    public boolean hasShoppingBag() {
        return hasPaymentTransactions();
    }

    /** Adds to the open bag (created when none); 0 when the open bag has another currency. */
    public long addShoppingBag(Bundle b) {
        String currency = bs(b, "currency");
        double amount = parseAmount(bs(b, "amount"));
        Cursor c = query("SELECT _id, Currency, Amount FROM LK_ShoppingBag WHERE Status = 0 ORDER BY _id DESC LIMIT 1");
        try {
            if (c.moveToFirst()) {
                if (!currency.equals(c.getString(1))) return 0;
                long id = c.getLong(0);
                update("LK_ShoppingBag", values("Amount", formatAmount(parseAmount(c.getString(2)) + amount)), "_id = ?", id);
                return id;
            }
        } finally {
            c.close();
        }
        ContentValues v = fromBundle(new ContentValues(), b, "kastServerId", "KastServerID", "channelServerId", "ChannelServerID",
                "formServerId", "FormServerID", "formXMLData", "FormXMLData");
        v.put("Amount", formatAmount(amount));
        v.put("Currency", currency);
        v.put("Status", 0);
        return insert("LK_ShoppingBag", v);
    }

    static double parseAmount(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static String formatAmount(double d) {
        return String.format(Locale.US, "%.2f", d);
    }

    public void addShoppingBagItem(Bundle b) {
        insert("LK_ShoppingBagItem", values("ShoppingBagId", bl(b, "shoppingbagid"), "ItemCode", bs(b, "itemcode"),
                "ItemDescription", bs(b, "itemdesc"), "AddedDate", now(), "Quantity", bi(b, "quantity"),
                "Amount", bs(b, "amount"), "Status", 0, "Currency", bs(b, "currency")));
    }

    public Cursor getShoppingBag() {
        return query("SELECT i.* FROM LK_ShoppingBagItem i JOIN LK_ShoppingBag b ON i.ShoppingBagId = b._id WHERE b.Status = 0"
                + " ORDER BY i._id");
    }

    public String getFormattedAmount(long bagId, boolean withCurrency) {
        Cursor c = query("SELECT Amount, Currency FROM LK_ShoppingBag WHERE _id = ? OR (? = '0' AND Status = 0)"
                + " ORDER BY _id DESC LIMIT 1", bagId, bagId);
        try {
            if (!c.moveToFirst()) return formatAmount(0) + (withCurrency ? " " : "");
            return formatAmount(parseAmount(c.getString(0))) + (withCurrency ? " " + c.getString(1) : "");
        } finally {
            c.close();
        }
    }

    public void setPaymentTransactionId(long bagId, String lkTransId) {
        update("LK_ShoppingBag", values("LKTransID", lkTransId), "_id = ?", bagId);
    }

    public boolean removeCartItem(long itemId, Object productId, Object kastId, String lineTotal, int itemCountBefore) {
        long bagId = longOf("SELECT ShoppingBagId FROM LK_ShoppingBagItem WHERE _id = ?", itemId);
        if (delete("LK_ShoppingBagItem", "_id = ?", itemId) == 0) return false;
        if (itemCountBefore <= 1 || !exists("SELECT 1 FROM LK_ShoppingBagItem WHERE ShoppingBagId = ?", bagId)) {
            delete("LK_ShoppingBag", "_id = ?", bagId);
        } else {
            double total = parseAmount(stringOf("SELECT Amount FROM LK_ShoppingBag WHERE _id = ?", bagId)) - parseAmount(lineTotal);
            update("LK_ShoppingBag", values("Amount", formatAmount(Math.max(0, total))), "_id = ?", bagId);
        }
        return true;
    }

    // ------------------------------------------------------------------ M. chat threads

    static String lastThreadMsg(String col, String alias, String dflt) {
        return "IFNULL((SELECT tm." + col + " FROM LK_ChatMessage tm WHERE tm.PThreadID = t._id ORDER BY tm._id DESC LIMIT 1), "
                + dflt + ") AS " + alias;
    }

    /** A thread row with its channel, kast and last message; both label spellings the readers use. */
    static final String THREAD_SELECT = "SELECT t.*, t.KastID AS kastID, t.ChannelID AS localID, "
            + "IFNULL(c.ChannelName, '') AS ChannelName, IFNULL(c.ChannelHandle, '') AS ChannelHandle, "
            + "IFNULL(c.ChannelServerID, 0) AS ChannelServerID, IFNULL(c.ChannelType, 0) AS ChannelType, "
            + "IFNULL(c.AuthorType, 0) AS AuthorType, IFNULL(k.KastServerID, 0) AS ServerKastID, "
            + "IFNULL(k.URLPath, 0) AS URLPath, IFNULL(k.URLType, 0) AS URLType, IFNULL(k.MediaPath, '') AS MediaPath, "
            + "IFNULL(k.URL, '') AS URL, "
            + "(SELECT COUNT(*) FROM LK_ChatMessage um WHERE um.PThreadID = t._id AND um.IsRead = 0 AND um.IsMyMsg = 0) AS UnReadCount, "
            + "(SELECT COUNT(*) FROM LK_ChatMessage um WHERE um.PThreadID = t._id AND um.IsRead = 0 AND um.IsMyMsg = 0) AS KCU, "
            + lastThreadMsg("MessageContentType", "MessageContentType", "0") + ", "
            + lastThreadMsg("CreatedDate", "CreatedDate", "''") + ", "
            + lastThreadMsg("MessageContent", "MessageContent", "''") + ", "
            + lastThreadMsg("MsgFromName", "MsgFromName", "''") + ", "
            + lastThreadMsg("FromUserType", "FromUserType", "0") + ", "
            + lastThreadMsg("MessageDelveryStatus", "MessageDelveryStatus", "0") + ", "
            + lastThreadMsg("IsMyMsg", "IsMyMsg", "0") + ", "
            + "IFNULL((SELECT MAX(lm._id) FROM LK_ChatMessage lm WHERE lm.PThreadID = t._id), 0) AS LastMsgID"
            + " FROM LK_ChatThread t LEFT JOIN LK_Channel c ON c._id = t.ChannelID LEFT JOIN LK_Kast k ON k._id = t.KastID ";

    protected long threadByKey(String key) {
        return longOf("SELECT _id FROM LK_ChatThread WHERE ThreadID = ? ORDER BY _id LIMIT 1", key);
    }

    public long findOrCreateChatThread(long kastId, long channelId, String oneToOneDestDid, int threadType) {
        long id;
        if (threadType == 5) {
            id = longOf("SELECT _id FROM LK_ChatThread WHERE ThreadType = 5 AND (ThreadID = ? OR ThreadCreatorDID = ?) LIMIT 1",
                    oneToOneDestDid, oneToOneDestDid);
        } else if (threadType == 1 || threadType == 2) {
            id = longOf("SELECT _id FROM LK_ChatThread WHERE KastID = ? AND ThreadType = ? LIMIT 1", kastId, threadType);
        } else {
            id = longOf("SELECT _id FROM LK_ChatThread WHERE ChannelID = ? AND ThreadType = ? LIMIT 1", channelId, threadType);
        }
        if (id != 0) return id;
        ContentValues v = values("KastID", kastId, "ChannelID", channelId, "ThreadType", threadType, "CreatedOn", now(),
                "Title", stringOf("SELECT Title FROM LK_Kast WHERE _id = ?", kastId));
        if (threadType == 5) {
            v.put("ThreadID", oneToOneDestDid);
            v.put("ThreadCreatorDID", oneToOneDestDid);
            Cursor u = query("SELECT UserName, PhoneNo, PhotoURL FROM LK_ChatUser WHERE UserDID = ? LIMIT 1", oneToOneDestDid);
            if (u.moveToFirst()) {
                v.put("ThreadCreatorName", u.getString(0));
                v.put("ThreadCreatorNo", u.getString(1));
                v.put("ThreadPhotoURL", u.getString(2));
            }
            u.close();
        }
        return insert("LK_ChatThread", v);
    }

    public long createChatThread(long kastId, long channelId, String oneToOneDestDid, int threadType) {
        return findOrCreateChatThread(kastId, channelId, oneToOneDestDid, threadType);
    }

    public long createThread(long kastId, long channelId, String oneToOneDestDid, int threadType) {
        return findOrCreateChatThread(kastId, channelId, oneToOneDestDid, threadType);
    }

    public Cursor getChatThread(String threadKey) {
        return first(THREAD_SELECT + "WHERE t.ThreadID = ? OR (t.ThreadType = 5 AND t.ThreadCreatorDID = ?)", threadKey, threadKey);
    }

    public long getChatThreadId(int threadType, String threadKey) {
        return longOf("SELECT _id FROM LK_ChatThread WHERE ThreadType = ? AND ThreadID = ?", threadType, threadKey);
    }

    public Cursor getChatThreadInfo(long threadId) {
        return query(THREAD_SELECT + "WHERE t._id = ?", threadId);
    }

    public Cursor getMessageRecord(long threadId) {
        return query(THREAD_SELECT + "WHERE t._id = ?", threadId);
    }

    public Cursor getOneToOneThread(String destDid) {
        return query(THREAD_SELECT + "WHERE t.ThreadType = 5 AND (t.ThreadID = ? OR t.ThreadCreatorDID = ?)", destDid, destDid);
    }

    /** Threads of a chat channel (local channel id). */
    public Cursor getChatThreads(long id) {
        return getChannelChatThread(id);
    }

    public Cursor getChatThreadForKast(long kastId) {
        return query(THREAD_SELECT + "WHERE t.KastID = ? ORDER BY LastMsgID DESC", kastId);
    }

    public Cursor queryThreadsForKast(long kastId) {
        return getChatThreadForKast(kastId);
    }

    public Cursor getChannelChatThread(long localChannelId) {
        return query(THREAD_SELECT + "WHERE t.ChannelID = ? AND t.ThreadType IN (3, 4) ORDER BY LastMsgID DESC", localChannelId);
    }

    public Cursor getChannelThreads(long localChannelId) {
        return getChannelChatThread(localChannelId);
    }

    public Cursor getChatThreadsCursor(long localChannelId) {
        return getChannelChatThread(localChannelId);
    }

    public Cursor getThreadsCursor(long localChannelId) {
        return getChannelChatThread(localChannelId);
    }

    public Cursor queryThreadsForChannel(long localChannelId) {
        return getChannelChatThread(localChannelId);
    }

    /** One-to-one threads (the home list shows them beside the channels, by the creator's number). */
    public Cursor getChatThreads() {
        return query(THREAD_SELECT + "WHERE t.ThreadType = 5 ORDER BY LastMsgID DESC, t._id DESC");
    }

    public Cursor searchChatThreads(String text) {
        return query(THREAD_SELECT + "WHERE t.ThreadType = 5 AND (t.ThreadCreatorName LIKE ? OR t.ThreadCreatorNo LIKE ?)"
                + " ORDER BY LastMsgID DESC, t._id DESC", like(text), like(text));
    }

    public Cursor getChatThreadsWithKasts() {
        return query(THREAD_SELECT + "ORDER BY LastMsgID DESC, t._id DESC");
    }

    public Cursor searchThreads(String text) {
        return query(THREAD_SELECT + "WHERE t.Title LIKE ? OR t.ThreadCreatorName LIKE ? OR t.ThreadCreatorNo LIKE ?"
                + " OR c.ChannelName LIKE ? ORDER BY LastMsgID DESC, t._id DESC", like(text), like(text), like(text), like(text));
    }

    public Cursor getUnlinkedChannels() {
        return query(CHANNEL_SELECT + "WHERE c.IsSubscribed = 1 AND c.ChannelType IN (4, 5)"
                + " AND NOT EXISTS (SELECT 1 FROM LK_ChatThread t WHERE t.ChannelID = c._id) ORDER BY c.ChannelName");
    }

    public Cursor searchChannels(String text) {
        return query(CHANNEL_SELECT + "WHERE c.IsSubscribed = 1 AND c.ChannelType IN (4, 5)"
                + " AND NOT EXISTS (SELECT 1 FROM LK_ChatThread t WHERE t.ChannelID = c._id)"
                + " AND (c.ChannelName LIKE ? OR c.ChannelHandle LIKE ?) ORDER BY c.ChannelName", like(text), like(text));
    }

    public Cursor queryKastChannels() {
        return query(CHANNEL_SELECT + "WHERE c.IsSubscribed = 1 AND c.IsSystemChannel = 0 AND c.SubscApprovalStatus = 1 ORDER BY c.ChannelName");
    }

    public Cursor queryKastThreads() {
        return getChatThreadsWithKasts();
    }

    public int getUnreadChatCount(long kastId) {
        return intOf("SELECT COUNT(*) FROM LK_ChatMessage m JOIN LK_ChatThread t ON m.PThreadID = t._id"
                + " WHERE t.KastID = ? AND m.IsRead = 0 AND m.IsMyMsg = 0", kastId);
    }

    public int getKastChatState(long serverKastId) {
        return intOf("SELECT KastChatUserStatus FROM LK_Kast WHERE KastServerID = ?", serverKastId);
    }

    protected boolean isOwnDevice(String did) {
        return did != null && !did.isEmpty() && LKApp.instance != null && LKApp.instance.session != null
                && did.equals(LKApp.instance.session.deviceId);
    }

    /** The local thread for an incoming chat bundle, created when missing. */
    protected long threadFor(Bundle b) {
        int ctt = bi(b, "ctt");
        String key = ctt == 5 ? bs(b, "cmdid") : bs(b, "ctid");
        // a one-to-one thread made by the request status is keyed by the server's ctid; its other device is the creator
        long id = ctt == 5 ? longOf("SELECT _id FROM LK_ChatThread WHERE ThreadType = 5 AND (ThreadID = ? OR ThreadCreatorDID = ?)"
                + " ORDER BY _id LIMIT 1", key, key) : threadByKey(key);
        long kastId = getKastIdByServerId(bl(b, "serverkastid"));
        long channelId = getChannelIdByServerId(bl(b, "serverchannelid"));
        if (id != 0) return id;
        // a thread started on this device has no server key until the first message names it
        id = longOf("SELECT _id FROM LK_ChatThread WHERE ThreadID = '' AND ThreadType = ? AND ((ThreadType IN (1, 2) AND KastID = ?)"
                + " OR (ThreadType IN (3, 4) AND ChannelID = ?)) ORDER BY _id LIMIT 1", ctt, kastId, channelId);
        if (id != 0) {
            update("LK_ChatThread", values("ThreadID", key), "_id = ?", id);
            return id;
        }
        ContentValues v = values("ThreadID", key, "ThreadType", ctt, "KastID", kastId,
                "ChannelID", channelId, "CreatedOn", now(),
                "Title", stringOf("SELECT Title FROM LK_Kast WHERE _id = ?", kastId),
                "ThreadCreatorName", bs(b, "cmfn"), "ThreadCreatorNo", bs(b, "cmfp"), "ThreadPhotoURL", bs(b, "cmfu"),
                "ThreadCreatorDID", b.containsKey("cmtdid") && !bs(b, "cmtdid").isEmpty() ? bs(b, "cmtdid") : bs(b, "cmdid"),
                "ChatThreadOneToOneStatus", bi(b, "cmrtp"));
        return insert("LK_ChatThread", v);
    }

    /** 0 ignored, 1 own message echoed back (delivery receipt), 2 new message. */
    public int saveKastChatMessage(Bundle b) {
        String uid = bs(b, "cmuid");
        if (!uid.isEmpty() && exists("SELECT 1 FROM LK_ChatMessage WHERE MessageUID = ?", uid)) {
            update("LK_ChatMessage", values("MessageDelveryStatus", 2), "MessageUID = ? AND IsMyMsg = 1", uid);
            if (bi(b, "ctt") != 5 && !bs(b, "ctid").isEmpty()) {
                update("LK_ChatThread", values("ThreadID", bs(b, "ctid")), "ThreadID = '' AND _id = (SELECT PThreadID FROM"
                        + " LK_ChatMessage WHERE MessageUID = ?)", uid);
            }
            return 1;
        }
        String key = bi(b, "ctt") == 5 ? bs(b, "cmdid") : bs(b, "ctid");
        if (key.isEmpty()) return 0;
        long threadId = threadFor(b);
        if (threadId <= 0) return 0;
        boolean mine = isOwnDevice(bs(b, "cmdid"));
        ContentValues v = values("PThreadID", threadId, "MessageContentType", bi(b, "cmct"), "MessageContent", bs(b, "cmc"),
                "MsgFromName", bs(b, "cmfn"), "MsgFromNo", bs(b, "cmfp"), "MsgFromPhoto", bs(b, "cmfu"),
                "MsgFromDID", bs(b, "cmdid"), "CreatedDate", bs(b, "cmdt").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*") ? bs(b, "cmdt") : now(),
                "ReceivedDate", now(),
                "FromUserType", bi(b, "cutp"), "IsRead", mine ? 1 : 0, "MessageUID", uid, "SysMsgType", bi(b, "cmst"),
                "IsMyMsg", mine ? 1 : 0, "MediaURL", bs(b, "cmurl"));
        if (bi(b, "cmct") > 0) {
            v.put("MediaSize", b.containsKey("mediasize") ? bl(b, "mediasize") : bl(b, "cms"));
            v.put("MediaUploadStatus", 2);
        } else {
            v.put("MessageDelveryStatus", bi(b, "cms"));
        }
        long id = insert("LK_ChatMessage", v);
        long kastId = longOf("SELECT KastID FROM LK_ChatThread WHERE _id = ?", threadId);
        if (kastId != 0) update("LK_Kast", values("LastChatThreadID", threadId), "_id = ?", kastId);
        return id > 0 ? (mine ? 1 : 2) : 0;
    }

    public boolean saveOneToOneRequestStatus(Bundle b) {
        String key = bs(b, "ctid");
        if (key.isEmpty()) key = bs(b, "cmdid");
        if (key.isEmpty()) return false;
        long id = threadByKey(key);
        if (id == 0) {
            id = insert("LK_ChatThread", values("ThreadID", key, "ThreadType", 5, "ThreadCreatorName", bs(b, "cmfn"),
                    "ThreadCreatorNo", bs(b, "cmfp"), "ThreadCreatorDID", bs(b, "cmdid").isEmpty() ? key : bs(b, "cmdid"),
                    "ThreadPhotoURL", bs(b, "cmfu"), "ChatThreadOneToOneStatus", bi(b, "cmrtp"), "CreatedOn", now()));
            return id > 0;
        }
        return update("LK_ChatThread", values("ChatThreadOneToOneStatus", bi(b, "cmrtp")), "_id = ?", id) > 0;
    }

    public String saveOneToOneReceipt(Bundle b) {
        String uid = bs(b, "cmuid");
        long threadId = longOf("SELECT PThreadID FROM LK_ChatMessage WHERE MessageUID = ?", uid);
        if (threadId == 0) return "";
        update("LK_ChatMessage", values("MessageDelveryStatus", 4), "MessageUID = ?", uid);
        return stringOf("SELECT ThreadID FROM LK_ChatThread WHERE _id = ?", threadId);
    }

    /** A member joined or left: a system message in the thread (same return values as saveKastChatMessage). */
    public int updateKastChatMember(Bundle b) {
        saveChatMember(b);
        if (bs(b, "cmuid").isEmpty() && bs(b, "cmc").isEmpty()) return 0;
        return saveKastChatMessage(b);
    }

    protected void saveChatMember(Bundle b) {
        String thread = bs(b, "ctid");
        String did = bs(b, "cmdid");
        if (did.isEmpty()) return;
        ContentValues v = values("MemberName", bs(b, "cmfn"), "MemberNo", bs(b, "cmfp"), "Status", bi(b, "status"));
        if (update("LK_ChatMember", v, "ThreadID = ? AND MemberDID = ?", thread, did) == 0) {
            v.put("ThreadID", thread);
            v.put("MemberDID", did);
            insert("LK_ChatMember", v);
        }
    }

    public void saveInitialChatMembers(Bundle b) {
        saveChatMember(b);
    }

    public void saveKastChatAck(Bundle b) {
        update("LK_ChatMessage", values("MessageDelveryStatus", b.containsKey("status") ? bi(b, "status") : 2),
                "MessageUID = ?", bs(b, "cmuid"));
    }

    public void updateKastChatStatus(Bundle b) {
        ContentValues v = fromBundle(new ContentValues(), b, "kastchattype", "KastChatType", "status", "KastChatStatus");
        update("LK_Kast", v, "KastServerID = ?", bl(b, "serverkastid"));
    }

    public void saveKastChatDeviceDetails(Bundle b) {
        insertChatUser(bs(b, "cmdid"), bs(b, "cmfn"), bs(b, "cmfp"), bs(b, "cmfu"));
    }

    public void insertChatUser(String did, String name, String phone, String photoUrl) {
        ContentValues v = values("UserName", name, "PhoneNo", phone, "PhotoURL", photoUrl);
        if (update("LK_ChatUser", v, "UserDID = ?", did) == 0) {
            v.put("UserDID", did);
            insert("LK_ChatUser", v);
        }
    }

    public void saveChatContact(String did, String name, String phone, String photoUrl) {
        insertChatUser(did, name, phone, photoUrl);
    }

    public Cursor getContactByPhone(String phone) {
        return query("SELECT * FROM LK_ChatUser WHERE PhoneNo = ? ORDER BY _id DESC", phone);
    }

    // ------------------------------------------------------------------ N. chat messages and chat media

    public long insertChatMessage(long threadId, String content, int contentType, int fromUserType, int isRead, String messageUid,
                                  int deliveryStatus, String mediaPath, String mediaUrl) {
        String name = stringOf("SELECT AppUserName FROM LK_Settings ORDER BY _id DESC LIMIT 1");
        String phone = stringOf("SELECT MobileNo FROM LK_Settings ORDER BY _id DESC LIMIT 1");
        String did = stringOf("SELECT DeviceID FROM LK_Settings ORDER BY _id DESC LIMIT 1");
        return insert("LK_ChatMessage", values("PThreadID", threadId, "MessageContent", content, "MessageContentType", contentType,
                "FromUserType", fromUserType, "IsRead", isRead, "MessageUID", messageUid, "MessageDelveryStatus", deliveryStatus,
                "MediaPath", mediaPath, "MediaURL", mediaUrl, "IsMyMsg", 1, "CreatedDate", now(), "ReceivedDate", now(),
                "MsgFromName", name, "MsgFromNo", phone, "MsgFromDID", did));
    }

    public long insertMessage(long threadId, String content, int contentType, int fromUserType, int isRead, String messageUid,
                              int deliveryStatus, String mediaPath, String mediaUrl) {
        return insertChatMessage(threadId, content, contentType, fromUserType, isRead, messageUid, deliveryStatus, mediaPath, mediaUrl);
    }

    public void setChatMessageMedia(String fileName, long size, long messageId) {
        update("LK_ChatMessage", values("MediaPath", fileName, "MediaSize", size), "_id = ?", messageId);
    }

    public void updateChatMessageMedia(String fileName, long size, long messageId) {
        setChatMessageMedia(fileName, size, messageId);
    }

    public void updateMessageMedia(String fileName, long size, long messageId) {
        setChatMessageMedia(fileName, size, messageId);
    }

    /** Removes a message whose media could not be stored (the chat media editors). */
    public void deleteChatMessage(long messageId) {
        delete("LK_ChatMessage", "_id = ?", messageId);
    }

    public Cursor getChatMessages(long messageId) {
        return first("SELECT m.*, IFNULL(t.ThreadType, 0) AS ThreadType FROM LK_ChatMessage m"
                + " LEFT JOIN LK_ChatThread t ON m.PThreadID = t._id WHERE m._id = ?", messageId);
    }

    public Cursor getChatMessage(long messageId) {
        return getChatMessages(messageId);
    }

    /** Messages of one chat thread, oldest first, in the shape of getChatMessage (KastChatActivity). */
    public Cursor getThreadMessages(long threadId) {
        return query("SELECT m.*, IFNULL(t.ThreadType, 0) AS ThreadType FROM LK_ChatMessage m"
                + " LEFT JOIN LK_ChatThread t ON m.PThreadID = t._id WHERE m.PThreadID = ? ORDER BY m._id", threadId);
    }

    /** Marks the received messages of one chat thread read (KastChatActivity). */
    public void markThreadRead(long threadId) {
        update("LK_ChatMessage", values("IsRead", 1), "PThreadID = ? AND IsRead = 0", threadId);
    }

    public Cursor getMessageCursor(long messageId) {
        return getChatMessages(messageId);
    }

    public void updateChatAckStatus(String messageUid, int status) {
        update("LK_ChatMessage", values("MessageDelveryStatus", status), "MessageUID = ?", messageUid);
    }

    public void updateChatMessageStatus(String messageUid, int status) {
        updateChatAckStatus(messageUid, status);
    }

    public void setChatDownloadStatus(long messageId, int status) {
        update("LK_ChatMessage", values("MediaDLStatus", status), "_id = ?", messageId);
    }

    /** x = 1 names the preview file, otherwise the full file. */
    public void setChatDownloadPath(String fileName, long messageId, int isPreview) {
        if (isPreview == 1) update("LK_ChatMessage", values("IsPreviewMedia", 1), "_id = ?", messageId);
        else update("LK_ChatMessage", values("MediaPath", fileName), "_id = ?", messageId);
    }

    public void setMediaDownloadStatus(long messageId, int status) {
        setChatDownloadStatus(messageId, status);
    }

    public void updateMediaPath(String fileName, long messageId, int state) {
        update("LK_ChatMessage", values("MediaPath", fileName, "MediaDLStatus", state), "_id = ?", messageId);
    }

    public void setChatMessagePreviewMedia(long messageId, int flag) {
        update("LK_ChatMessage", values("IsPreviewMedia", flag), "_id = ?", messageId);
    }

    public int getMediaDownloadStatus(long messageId) {
        return intOf("SELECT MediaDLStatus FROM LK_ChatMessage WHERE _id = ?", messageId);
    }

    public int getChatDownloadStatus(long messageId) {
        return getMediaDownloadStatus(messageId);
    }

    public int getDownloadState(long messageId) {
        return getMediaDownloadStatus(messageId);
    }

    public int getPreviewMediaFlag(long messageId) {
        return intOf("SELECT IsPreviewMedia FROM LK_ChatMessage WHERE _id = ?", messageId);
    }

    public void setUploadStatus(long messageId, int status) {
        update("LK_ChatMessage", values("MediaUploadStatus", status), "_id = ?", messageId);
    }

    public void setUploadProgress(long messageId, long bytesWritten) {
        update("LK_ChatMessage", values("MediaUploadedBytes", bytesWritten), "_id = ?", messageId);
    }

    public void setUploadUrl(long messageId, String url) {
        update("LK_ChatMessage", values("MediaURL", url), "_id = ?", messageId);
    }

    public int getMediaUploadStatus(long messageId) {
        return intOf("SELECT MediaUploadStatus FROM LK_ChatMessage WHERE _id = ?", messageId);
    }

    public int getUploadStatus(long messageId) {
        return getMediaUploadStatus(messageId);
    }

    public int getUploadState(long messageId) {
        return getMediaUploadStatus(messageId);
    }

    public long getMediaUploadSize(long messageId) {
        return longOf("SELECT MediaUploadedBytes FROM LK_ChatMessage WHERE _id = ?", messageId);
    }

    public long getUploadedBytes(long messageId) {
        return getMediaUploadSize(messageId);
    }

    public void saveMessageDuration(long messageId, long millis) {
        update("LK_ChatMessage", values("MediaDuration", millis), "_id = ?", messageId);
    }

    public void saveMessageXml(String xml, long messageId) {
        update("LK_ChatMessage", values("PendingXml", xml), "_id = ?", messageId);
    }

    public Cursor getChatMediaCursor(long localChannelId) {
        return query("SELECT m._id, m.MediaPath, m.PThreadID FROM LK_ChatMessage m JOIN LK_ChatThread t ON m.PThreadID = t._id"
                + " WHERE t.KastID IN (SELECT k._id FROM LK_Kast k WHERE k.ChannelID = ?) AND m.MediaPath <> ''", localChannelId);
    }

    public Cursor getChatThreadMediaCursor(long localChannelId) {
        return query("SELECT m._id, m.MediaPath, m.PThreadID FROM LK_ChatMessage m JOIN LK_ChatThread t ON m.PThreadID = t._id"
                + " WHERE t.ChannelID = ? AND m.MediaPath <> ''", localChannelId);
    }

    // ------------------------------------------------------------------ O. kast media

    public void setMediaDownloading(long kastId, int status) {
        update("LK_Kast", values("IsMediaDownloading", status), "_id = ?", kastId);
    }

    public void setDownloadStatus(long kastId, int status) {
        setMediaDownloading(kastId, status);
    }

    public void setKastMediaPath(String fileName, long kastId, int isPreview) {
        if (isPreview == 1) update("LK_Kast", values("IsPreviewMedia", 1), "_id = ?", kastId);
        else update("LK_Kast", values("MediaPath", fileName), "_id = ?", kastId);
    }

    public void setDownloadPath(String fileName, long kastId, int isPreview) {
        setKastMediaPath(fileName, kastId, isPreview);
    }

    public int getMediaDownloading(long kastId) {
        return intOf("SELECT IsMediaDownloading FROM LK_Kast WHERE _id = ?", kastId);
    }

    public int getFileDownloadState(long kastId) {
        return getMediaDownloading(kastId);
    }

    public int getPdfDownloadStatus(long kastId) {
        return getMediaDownloading(kastId);
    }

    public void setMediaDuration(long kastId, int millis) {
        update("LK_Kast", values("MediaDuration", millis), "_id = ?", kastId);
    }

    public void saveFileDuration(long kastId, long millis) {
        update("LK_Kast", values("MediaDuration", millis), "_id = ?", kastId);
    }

    public Cursor getKastMediaCursor(long localChannelId) {
        return query("SELECT _id, MediaPath FROM LK_Kast WHERE ChannelID = ? AND MediaPath <> ''", localChannelId);
    }

    /** One media entry as ThumbMediaPlayer reads it: urlPath = media type, downloadState = 2 when downloaded,
     *  url = title, itemId = row id; isLocal is the gallery's selection flag. */
    protected MediaItem mediaItem(Cursor c, MediaItem.MediaKind kind, String folder, String preview) {
        MediaItem m = new MediaItem();
        m.kind = kind;
        m.itemId = (int) lng(c, "_id");
        m.urlType = (int) lng(c, "URLType");
        m.fileName = str(c, "MediaPath");
        m.mediaUrl = str(c, "URL");
        m.thumbnailUrl = str(c, "CreatedOn");
        m.url = str(c, "Title");
        m.mediaSize = (int) lng(c, "MediaSize");
        m.sizeBytes = lng(c, "MediaSize");
        m.durationMs = lng(c, "MediaDuration");
        m.duration = m.durationMs;
        m.urlPath = (int) lng(c, "MediaType");
        m.addedAt = lng(c, "_id");
        m.isShareable = lng(c, "IsKastShareable") == 1;
        m.previewPath = context.getFilesDir() + "/LK/" + folder + "/" + preview;
        File file = m.fileName.isEmpty() ? null : new File(context.getFilesDir() + "/LK/" + folder + "/" + m.fileName);
        m.localPath = file != null && file.exists() ? file.getPath() : "";
        m.downloadState = m.localPath.isEmpty() ? 0 : 2;
        return m;
    }

    protected void addKastMedia(ArrayList<MediaItem> list, String where, String types, Object... a) {
        ArrayList<Object> typeIds = ids(types);
        Cursor c = query("SELECT _id, ChannelID, MediaPath, URL, Title, MediaSize, MediaDuration, URLPath AS MediaType, URLType,"
                + " IsKastShareable, CreatedOn FROM LK_Kast"
                + " WHERE IsDeleted = 0 AND MediaPath <> '' AND URLPath IN " + marks(typeIds) + " AND " + where + " ORDER BY _id DESC",
                join(typeIds, a));
        while (c.moveToNext()) {
            list.add(mediaItem(c, MediaItem.MediaKind.KAST_MEDIA, String.valueOf(lng(c, "ChannelID")), lng(c, "_id") + "pv.png"));
        }
        c.close();
    }

    protected void addChatMedia(ArrayList<MediaItem> list, String where, String types, Object... a) {
        ArrayList<Object> typeIds = ids(types);
        Cursor c = query("SELECT m._id, m.PThreadID, m.MediaPath, m.MediaURL AS URL, m.MessageContent AS Title, m.MediaSize,"
                + " m.MediaDuration, m.MessageContentType AS MediaType, t.ThreadType, 2 AS URLType, 1 AS IsKastShareable,"
                + " m.CreatedDate AS CreatedOn FROM LK_ChatMessage m"
                + " JOIN LK_ChatThread t ON m.PThreadID = t._id WHERE m.MediaPath <> '' AND m.MessageContentType IN " + marks(typeIds)
                + " AND " + where + " ORDER BY m._id DESC", join(typeIds, a));
        while (c.moveToNext()) {
            int tt = (int) lng(c, "ThreadType");
            MediaItem.MediaKind kind = tt == 1 || tt == 2 ? MediaItem.MediaKind.KAST_CHAT_MEDIA
                    : tt == 3 || tt == 4 ? MediaItem.MediaKind.CHANNEL_CHAT_MEDIA : MediaItem.MediaKind.CHAT_MEDIA;
            list.add(mediaItem(c, kind, "Chat/" + lng(c, "PThreadID"), "pv" + lng(c, "_id") + ".jpeg"));
        }
        c.close();
    }

    public ArrayList<MediaItem> getMediaForChannel(long localChannelId, String typeFilter) {
        return getMediaList(localChannelId, typeFilter, true);
    }

    public ArrayList<MediaItem> getMediaForThread(long localChannelId, long chatThreadId, String typeFilter) {
        ArrayList<MediaItem> list = new ArrayList<>();
        addChatMedia(list, "m.PThreadID = ?", typeFilter, chatThreadId);
        return list;
    }

    public ArrayList<MediaItem> getMediaList(long localChannelId, String types, boolean includeChatMedia) {
        ArrayList<MediaItem> list = new ArrayList<>();
        addKastMedia(list, "(? = '-1' OR ChannelID = ?)", types, localChannelId, localChannelId);
        if (includeChatMedia) {
            addChatMedia(list, "(? = '-1' OR t.ChannelID = ? OR t.KastID IN (SELECT k._id FROM LK_Kast k WHERE k.ChannelID = ?))",
                    types, localChannelId, localChannelId, localChannelId);
        }
        return list;
    }

    public ArrayList<MediaItem> getChannelMedia(long localChannelId, String types, boolean includeChatMedia) {
        return getMediaList(localChannelId, types, includeChatMedia);
    }

    public void deleteMedia(MediaItem[] items) {
        if (items == null) return;
        for (MediaItem m : items) {
            if (m == null) continue;
            if (m.localPath != null && !m.localPath.isEmpty()) new File(m.localPath).delete();
            if (m.kind == MediaItem.MediaKind.KAST_MEDIA) {
                update("LK_Kast", values("MediaPath", "", "IsMediaDownloading", 0), "_id = ?", m.itemId);
            } else {
                update("LK_ChatMessage", values("MediaPath", "", "MediaDLStatus", 0), "_id = ?", m.itemId);
            }
        }
    }

    public void deleteMediaItems(MediaItem[] items) {
        deleteMedia(items);
    }

    // ------------------------------------------------------------------ P. outgoing message/ack queue

    public long insertAck(ContentValues v, boolean keepAfterSend) {
        ContentValues row = new ContentValues(v);
        row.put("Persist", keepAfterSend ? 1 : 0);
        row.put("Status", 0);
        row.put("IsSent", 0);
        return insert("LK_PendingMessage", row);
    }

    public void updateAckStatus(long rowId, int status, int sent) {
        update("LK_PendingMessage", values("Status", status, "IsSent", sent), "_id = ?", rowId);
    }

    public void updatePendingMessageStatus(long rowId, int status, int sent) {
        updateAckStatus(rowId, status, sent);
    }

    public Cursor getPendingMessages() {
        return query("SELECT * FROM LK_PendingMessage WHERE IsSent = 0 AND Status <> 1 ORDER BY _id");
    }

    public void deletePendingMessage(long rowId) {
        delete("LK_PendingMessage", "_id = ?", rowId);
    }

    public void clearSentMessages() {
        delete("LK_PendingMessage", "IsSent = 1");
    }

    /** Rows that were in flight when the connection dropped are sent again. */
    public void resetPendingMessages() {
        update("LK_PendingMessage", values("Status", 2), "IsSent = 0 AND Status = 0");
    }

    /** True the first time for a kast; the flag then keeps the same ack from going out twice. */
    protected boolean firstAck(String flag, long serverKastId) {
        if (exists("SELECT 1 FROM LK_Kast WHERE KastServerID = ? AND " + flag + " = 1", serverKastId)) return false;
        update("LK_Kast", values(flag, 1), "KastServerID = ?", serverKastId);
        return true;
    }

    public boolean canSendDeliveryAck(long serverKastId, long serverChannelId) {
        return firstAck("DeliveryAckSent", serverKastId);
    }

    public boolean canSendReadAck(long serverKastId, long serverChannelId) {
        return firstAck("ReadAckSent", serverKastId);
    }

    public boolean canSendCallbackAck(long serverKastId, long serverChannelId) {
        return firstAck("CallbackAckSent", serverKastId);
    }

    public boolean canSendSourceClickAck(long serverKastId, long serverChannelId) {
        return firstAck("SourceClickAckSent", serverKastId);
    }

    public boolean canSendLocationClickAck(long serverKastId, long serverChannelId) {
        return firstAck("LocationClickAckSent", serverKastId);
    }

    // ------------------------------------------------------------------ Q. download queue

    protected DownloadItem downloadItem(Cursor c) {
        DownloadItem item = new DownloadItem();
        item.slotId = (int) lng(c, "_id");
        item.itemId = lng(c, "ItemID");
        item.type = (int) lng(c, "Type");
        item.url = str(c, "URL");
        item.path = str(c, "Path");
        item.folder = c.isNull(c.getColumnIndex("Folder")) ? null : c.getString(c.getColumnIndex("Folder"));
        item.status = (int) lng(c, "Status");
        item.fileName = str(c, "FileName");
        item.storageType = (int) lng(c, "StorageType");
        item.startTime = lng(c, "StartTime");
        item.endTime = lng(c, "EndTime");
        item.lastUpdateTime = lng(c, "LastUpdateTime");
        return item;
    }

    public DownloadItem findItem(long itemId, int type, String url) {
        Cursor c = query("SELECT * FROM LK_DownloadQueue WHERE ItemID = ? AND Type = ? ORDER BY _id DESC LIMIT 1", itemId, type);
        try {
            return c.moveToFirst() ? downloadItem(c) : null;
        } finally {
            c.close();
        }
    }

    public void saveItem(DownloadItem item) {
        ContentValues v = values("ItemID", item.itemId, "Type", item.type, "URL", item.url, "Path", item.path,
                "Folder", item.folder, "Status", item.status, "FileName", item.fileName, "StorageType", item.storageType,
                "StartTime", item.startTime, "EndTime", item.endTime, "LastUpdateTime", item.lastUpdateTime);
        int slot = getSlotId(item);
        if (slot >= 0) {
            update("LK_DownloadQueue", v, "_id = ?", slot);
            item.slotId = slot;
        } else {
            item.slotId = (int) insert("LK_DownloadQueue", v);
        }
    }

    public DownloadItem[] getQueuedItems(int max) {
        ArrayList<DownloadItem> list = new ArrayList<>();
        Cursor c = query("SELECT * FROM LK_DownloadQueue WHERE Status NOT IN (1, 3) ORDER BY _id LIMIT ?", max);
        while (c.moveToNext()) list.add(downloadItem(c));
        c.close();
        return list.toArray(new DownloadItem[0]);
    }

    public int getSlotId(DownloadItem item) {
        Cursor c = query("SELECT _id FROM LK_DownloadQueue WHERE ItemID = ? AND Type = ? ORDER BY _id DESC LIMIT 1", item.itemId, item.type);
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    public void removeSlot(int slotId) {
        delete("LK_DownloadQueue", "_id = ?", slotId);
    }

    public void setChapterDownloadState(int state) {
        setState("ChapterDownloadState", state);
    }

    // ------------------------------------------------------------------ R. auto-download settings

    public Cursor queryDownloadSettings() {
        return query("SELECT * FROM LK_DownloadSetting ORDER BY ConnectionType");
    }

    /** Wi-Fi downloads everything by default; mobile and roaming nothing. */
    public void insertDownloadSetting(int connectionType) {
        int on = connectionType == 1 ? 1 : 0;
        delete("LK_DownloadSetting", "ConnectionType = ?", connectionType);
        insert("LK_DownloadSetting", values("ConnectionType", connectionType, "DownloadImage", on, "DownloadAudio", on,
                "DownloadVideo", on, "DownloadPDF", on));
    }

    /** mediaType of the settings screen: 1 image, 2 audio, 3 video, 4 PDF. */
    public void updateDownloadSetting(int value, int connectionType, int mediaType) {
        String col = mediaType == 1 ? "DownloadImage" : mediaType == 2 ? "DownloadAudio" : mediaType == 3 ? "DownloadVideo" : "DownloadPDF";
        update("LK_DownloadSetting", values(col, value), "ConnectionType = ?", connectionType);
    }

    /** chatMediaType: 1 image, 2 video, 3 audio, 4 PDF (the chat order, not the settings screen's). */
    public boolean isAutoDownloadAllowed(int networkType, int chatMediaType, long x) {
        if (networkType == 0) return false;
        String col = chatMediaType == 1 ? "DownloadImage" : chatMediaType == 2 ? "DownloadVideo" : chatMediaType == 3 ? "DownloadAudio" : "DownloadPDF";
        Cursor c = query("SELECT " + col + " FROM LK_DownloadSetting WHERE ConnectionType = ?", networkType);
        try {
            if (c.moveToFirst()) return c.getInt(0) == 1;
            return networkType == 1;
        } finally {
            c.close();
        }
    }

    // ------------------------------------------------------------------ S. cabinet folders and bulk sync

    public void saveFolder(long folderId, long parentId, int x, long serverChannelId, String name, String updatedOn, int hasChild) {
        ContentValues v = values("ParentID", parentId, "FolderName", name, "UpdatedOn", updatedOn, "HasChild", hasChild);
        if (update("LK_CabinetFolder", v, "FolderID = ? AND ChannelServerID = ?", folderId, serverChannelId) == 0) {
            v.put("FolderID", folderId);
            v.put("ChannelServerID", serverChannelId);
            insert("LK_CabinetFolder", v);
        }
    }

    public void saveCabinetFolder(long folderId, long parentId, int x, long serverChannelId, String name, String updatedOn, int hasChild) {
        saveFolder(folderId, parentId, x, serverChannelId, name, updatedOn, hasChild);
    }

    /** Cabinet folders of a channel (server id) under one parent folder, 0 = top level (CabinetListActivity). */
    public Cursor getCabinetFolders(long serverChannelId, long parentId) {
        return query("SELECT * FROM LK_CabinetFolder WHERE ChannelServerID = ? AND ParentID = ? ORDER BY FolderName", serverChannelId, parentId);
    }

    public void deleteFolder(long serverChannelId, long folderId) {
        delete("LK_CabinetFolder", "ChannelServerID = ? AND (FolderID = ? OR ParentID = ?)", serverChannelId, folderId, folderId);
        update("LK_Kast", values("IsDeleted", 1), "KastsChannelServerID = ? AND FolderID = ?", serverChannelId, folderId);
    }

    public void saveCabinetAccess(JSONArray acl, long serverChannelId) {
        delete("LK_CabinetAccess", "ChannelServerID = ?", serverChannelId);
        if (acl == null) return;
        for (int i = 0; i < acl.length(); i++) {
            insert("LK_CabinetAccess", values("ChannelServerID", serverChannelId, "Acl", acl.opt(i)));
        }
    }

    /** Status 2 = archive ready to fetch (isavailable), 1 = requested. */
    public void saveSyncAvailable(Bundle b) {
        long serverId = bl(b, "serverchannelid");
        long requestId = bl(b, "requestid");
        int status = bi(b, "isavailable") == 1 ? 2 : 1;
        ContentValues v = values("ZipURL", bs(b, "zipurl"), "Status", status);
        if (update("LK_SyncRequest", v, "ChannelServerID = ? AND RequestID = ?", serverId, requestId) == 0) {
            v.put("ChannelServerID", serverId);
            v.put("RequestID", requestId);
            insert("LK_SyncRequest", v);
        }
        setChannelSyncTime(serverId, System.currentTimeMillis());
    }

    public int getBulkSyncStatus(long serverChannelId, long requestId) {
        return intOf("SELECT Status FROM LK_SyncRequest WHERE ChannelServerID = ? AND RequestID = ?", serverChannelId, requestId);
    }

    public void updateChannelSyncStatus(long serverChannelId, long requestId, int status) {
        update("LK_SyncRequest", values("Status", status), "ChannelServerID = ? AND RequestID = ?", serverChannelId, requestId);
    }

    /** The archive was imported: the request is done and its row is removed. */
    public void sendDeleteZipRequest(long serverChannelId, long requestId) {
        delete("LK_SyncRequest", "ChannelServerID = ? AND RequestID = ?", serverChannelId, requestId);
    }

    // ------------------------------------------------------------------ T. kast classifications

    public void saveKastClassificationMaster(Bundle b) {
        long classId = bl(b, "clsid");
        if (b.containsKey("classification")) {
            if (update("LK_Classification", values("ClassName", bs(b, "classification")), "ClassID = ?", classId) == 0) {
                insert("LK_Classification", values("ClassID", classId, "ClassName", bs(b, "classification")));
            }
        }
        if (b.containsKey("stateid")) updateKastClassificationState(b);
    }

    public void updateKastClassificationMaster(Bundle b) {
        saveKastClassificationMaster(b);
    }

    public void updateKastClassificationState(Bundle b) {
        long stateId = bl(b, "stateid");
        String name = b.containsKey("statename") ? bs(b, "statename") : bs(b, "state");
        if (update("LK_ClassificationState", values("StateName", name, "ClassID", bl(b, "clsid")), "StateID = ?", stateId) == 0) {
            insert("LK_ClassificationState", values("StateID", stateId, "ClassID", bl(b, "clsid"), "StateName", name));
        }
    }

    public Group[] getClassifications(long classId) {
        ArrayList<Group> groups = new ArrayList<>();
        Cursor c = query("SELECT ClassID, ClassName FROM LK_Classification WHERE ? = '0' OR ClassID = ? ORDER BY _id", classId, classId);
        while (c.moveToNext()) {
            Group g = new Group();
            g.id = c.getLong(0);
            g.name = c.getString(1);
            g.members = getClassificationStates(g.id);
            groups.add(g);
        }
        c.close();
        return groups.toArray(new Group[0]);
    }

    public Participant[] getClassificationStates(long classId) {
        ArrayList<Participant> list = new ArrayList<>();
        Cursor c = query("SELECT StateID, StateName FROM LK_ClassificationState WHERE ClassID = ? ORDER BY _id", classId);
        while (c.moveToNext()) list.add(new Participant(c.getLong(0), c.getString(1)));
        c.close();
        return list.toArray(new Participant[0]);
    }

    public String getClassificationText(long classId) {
        return stringOf("SELECT ClassName FROM LK_Classification WHERE ClassID = ?", classId);
    }

    public String getClassificationDetail(long classificationId, long statusId) {
        String cls = getClassificationText(classificationId);
        String state = stringOf("SELECT StateName FROM LK_ClassificationState WHERE StateID = ?", statusId);
        if (cls.isEmpty()) return state;
        return state.isEmpty() ? cls : cls + ": " + state;
    }

    // ------------------------------------------------------------------ U. subscription filters

    /** SUB_FILTER_MASTER: "filters" is a JSON array of {filterid, filtername, selectionstatus} (or id,name pairs "1:a,2:b"). */
    public void saveSubFilterMaster(Bundle b) {
        long serverId = bl(b, "serverchannelid");
        update("LK_Channel", fromBundle(new ContentValues(), b, "hasgroups", "HasSubscriptionFilter", "groupalias", "SubscriptionFilterName"),
                "ChannelServerID = ?", serverId);
        String filters = bs(b, "filters").trim();
        if (filters.isEmpty()) return;
        delete("LK_SubscriptionFilter", "ChannelServerID = ?", serverId);
        try {
            JSONArray arr = new JSONArray(filters);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                insert("LK_SubscriptionFilter", values("ChannelServerID", serverId, "FilterID", o.optLong("filterid", o.optLong("id")),
                        "FilterName", o.optString("filtername", o.optString("name")),
                        "SelectionStatus", o.optInt("selectionstatus", o.optInt("status"))));
            }
        } catch (Exception notJson) {
            for (String part : filters.split(",")) {
                String[] kv = part.split(":", 2);
                try {
                    insert("LK_SubscriptionFilter", values("ChannelServerID", serverId, "FilterID", Long.parseLong(kv[0].trim()),
                            "FilterName", kv.length > 1 ? kv[1].trim() : "", "SelectionStatus", 0));
                } catch (NumberFormatException ignored) {
                }
            }
        }
    }

    public void updateSubFilter(Bundle b) {
        long filterId = bl(b, "filterid");
        ContentValues v = fromBundle(new ContentValues(), b, "filtername", "FilterName", "selectionstatus", "SelectionStatus");
        if (update("LK_SubscriptionFilter", v, "FilterID = ?", filterId) == 0) {
            v.put("FilterID", filterId);
            v.put("ChannelServerID", bl(b, "serverchannelid"));
            insert("LK_SubscriptionFilter", v);
        }
    }

    public void updateSubFilterSelectionStatus(Bundle b) {
        update("LK_SubscriptionFilter", values("SelectionStatus", bi(b, "selectionstatus")), "FilterID = ?", bl(b, "filterid"));
    }

    public ArrayList<Subscription> getSubscriptionFilters(long serverChannelId) {
        ArrayList<Subscription> list = new ArrayList<>();
        Cursor c = query("SELECT FilterID, FilterName, SelectionStatus FROM LK_SubscriptionFilter WHERE ChannelServerID = ? ORDER BY _id",
                serverChannelId);
        while (c.moveToNext()) {
            Subscription s = new Subscription();
            s.groupId = c.getLong(0);
            s.name = c.getString(1);
            s.enabled = c.getInt(2) == 1;
            list.add(s);
        }
        c.close();
        return list;
    }

    public ArrayList<Subscription> getSubscriptions(long serverChannelId) {
        return getSubscriptionFilters(serverChannelId);
    }

    public void saveSubscriptionFilter(Subscription s) {
        update("LK_SubscriptionFilter", values("SelectionStatus", s.enabled ? 1 : 0), "FilterID = ?", s.groupId);
    }

    public void updateSubscription(Subscription s) {
        update("LK_SubscriptionFilter", values("SelectionStatus", s.enabled ? 1 : 0), "FilterID = ?", s.groupId);
    }

    // ------------------------------------------------------------------ V. statistics

    protected void saveStatistics(int kind, long serverId, Bundle b) {
        ContentValues v = fromBundle(new ContentValues(), b, "sent", "SentCount", "deliverd", "DeliveredCount", "read", "ReadCount",
                "callback", "CallBackCount", "urlack", "URLViewCount", "location", "LocationViewCount", "mediaplayed", "MediaPlayedCount");
        if (update("LK_Statistics", v, "Kind = ? AND ServerID = ?", kind, serverId) == 0) {
            v.put("Kind", kind);
            v.put("ServerID", serverId);
            insert("LK_Statistics", v);
        }
    }

    public void saveKastStatistics(Bundle b) {
        saveStatistics(1, bl(b, "serverkastid"), b);
    }

    public void saveChannelStatistics(Bundle b) {
        saveStatistics(2, bl(b, "serverchannelid"), b);
    }

    public Cursor getKastStatistics(long serverKastId) {
        return query("SELECT * FROM LK_Statistics WHERE Kind = 1 AND ServerID = ?", serverKastId);
    }

    /** The stored CHANNEL_STATISTICS row of a channel (views/StatisticsPanel); same columns as getKastStatistics. */
    public Cursor getChannelStatistics(long serverChannelId) {
        return query("SELECT * FROM LK_Statistics WHERE Kind = 2 AND ServerID = ?", serverChannelId);
    }

    // ------------------------------------------------------------------ W. location and tracking

    /** LocationUpdatedOn holds epoch millis: SubscribeFragment.checkRequirements reads it with Long.parseLong. */
    public void saveLocation(String lat, String lon) {
        updateSettings(values("LocationLat", lat, "LocationLong", lon, "LocationUpdatedOn", String.valueOf(System.currentTimeMillis()), "IsLocationVerified", 1));
        update("ProfileTable", values("Latitude", lat, "Longitude", lon), null);
    }

    public void updateLocation(String lat, String lon) {
        updateSettings(values("LocationLat", lat, "LocationLong", lon, "LocationUpdatedOn", String.valueOf(System.currentTimeMillis())));
    }

    /** Posts the stored location to URLLocationUpdate (params deviceid, lat, log; basic auth with the web user). */
    public void uploadLocation() {
        Cursor c = getSettingsCursor();
        if (!c.moveToFirst()) {
            c.close();
            return;
        }
        String url = str(c, "URLLocationUpdate");
        String body = "deviceid=" + enc(str(c, "ServerDeviceID")) + "&lat=" + enc(str(c, "LocationLat")) + "&log=" + enc(str(c, "LocationLong"));
        String auth = str(c, "WebUserID") + ":" + str(c, "WebPwd");
        c.close();
        if (url.isEmpty()) return;
        java.net.HttpURLConnection con = null;
        try {
            con = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("Authorization", "Basic " + android.util.Base64.encodeToString(auth.getBytes("UTF-8"), android.util.Base64.NO_WRAP));
            con.getOutputStream().write(body.getBytes("UTF-8"));
            con.getResponseCode();
        } catch (Exception e) {
            logError("uploadLocation: " + e, 3);
        } finally {
            if (con != null) con.disconnect();
        }
    }

    static String enc(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** Tracking runs while the server asks for location updates or a subscribed channel wants regular locations. */
    public boolean isTrackingEnabled() {
        return exists("SELECT 1 FROM LK_BasicSettings WHERE RequireLocUpdate = 1") || hasRegularLocationChannel();
    }

    public boolean isLocationTrackingEnabled() {
        return isTrackingEnabled();
    }

    public boolean isTrackingLocation() {
        return isTrackingEnabled();
    }
}

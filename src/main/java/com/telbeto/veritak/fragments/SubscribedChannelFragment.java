/*
 * Shows one list that merges channel rows and chat-thread rows, both read from LocalDataStore
 * cursors, and opens a different screen for a tapped row depending on its type. onCreate opens the
 * store and registers the broadcast receivers. onCreateView inflates the layout, wires the search
 * bar and reads channelType. onActivityCreated then builds the adapter through setupList. After
 * that, refreshList re-runs loadChannels whenever a broadcast arrives, a launched screen returns
 * with request code 26, or onResume finds refreshPending set to 1. The shared fields searching,
 * searchQuery and channelType decide which queries loadChannels runs, so they must be set before
 * any refresh.
 */
package com.telbeto.veritak.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.CabinetListActivity;
import com.telbeto.veritak.activities.ChannelViewActivity;
import com.telbeto.veritak.activities.ChatThreadList;
import com.telbeto.veritak.activities.DirectoryActivity;
import com.telbeto.veritak.activities.HomeActivity;
import com.telbeto.veritak.activities.KastChatActivity;
import com.telbeto.veritak.adapters.HomeListAdapter;
import com.telbeto.veritak.callbacks.ResultListener;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.models.ChatGroup;
import com.telbeto.veritak.models.Kast;
import com.telbeto.veritak.models.Selection;
import com.telbeto.veritak.utils.MessageMapper;
import com.joanzapata.iconify.widget.IconTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class SubscribedChannelFragment extends Fragment {
    /**
     * Set to true only by performSearch when the query is non-empty, and reset by loadChannels
     * once searchQuery is empty. The scroll listener also reads it, so the bar stays open while
     * results are shown.
     */
    public boolean searching = false;
    /**
     * Assigned in onAttach only when the attaching context implements ResultListener;
     * deleteReceiver reports to it after each refresh.
     */
    public ResultListener host;
    /**
     * Created in setupList, so refreshList may only run after onActivityCreated.
     */
    private HomeListAdapter adapter;
    private LocalDataStore database;
    private ListView listView;
    /**
     * Read from the fragment arguments in onCreateView, defaulting to 0. It filters the channel
     * query and also decides whether chat threads are appended.
     */
    int channelType = 0;
    View rootView;
    /**
     * Holds the text taken from the search field by performSearch; an empty value means no search
     * is applied.
     */
    String searchQuery = "";

    /**
     * Registered for the NewMsg, DELETE_REQUEST and UPDATE_COUNT actions. A DELETE_REQUEST
     * carrying the extra "type" 3 wipes app data and finishes the activity. A missing extra
     * defaults to 1, so such a DELETE_REQUEST, and every other action, takes the refresh branch.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For example, a DELETE_REQUEST with type 2 refreshes the list, while one with type 3
            // clears data and closes the screen.
            if ("DELETE_REQUEST".equals(intent.getAction()) && intent.getIntExtra("type", 1) == 3) {
                LKApp.instance.clearAppData();
                getActivity().finish();
            } else {
                // The reset happens because the list is reloaded right here, so onResume does not
                // reload it a second time.
                LKApp.instance.refreshPending = 0;
                refreshList();
                host.onResult("SUBSCRIBEDCHANNELFRG.SHOW_HIDE_UNREADICON", null);
            }
        }
    };

    /**
     * Registered only for the two chat actions, and only when appTheme is 0. Unlike
     * deleteReceiver, it refreshes without notifying host.
     */
    private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LKApp.instance.refreshPending = 0;
            refreshList();
        }
    };

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" text as a UTC time. It returns null for null or empty input, and
     * also when parsing throws.
     */
    Date parseDate(String dateToParse) {
        Date date = null;

        if (dateToParse != null && !dateToParse.isEmpty()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                // Without UTC the formatter would use the device time zone and shift every stored
                // time.
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = sdf.parse(dateToParse);
            } catch (Exception ex) {
                // unparseable dates are left as null
            }
        }

        return date;
    }

    /**
     * Replaces the adapter's rows with a fresh loadChannels result built from the current
     * searching, searchQuery and channelType.
     */
    public void refreshList() {
        adapter.updateItems(loadChannels());
    }

    public void hideWithAnimation(View view) {
        // Slides the view from its resting place up by its own height over 500 ms. It is marked
        // GONE right away so it stops taking layout space.
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -view.getHeight());
        translateAnimation.setDuration(500);
        translateAnimation.setFillBefore(true);
        view.startAnimation(translateAnimation);
        view.setVisibility(View.GONE);
    }

    /**
     * Returns true when the bar was just shown and its text field focused, and false when it was
     * just hidden. changeFocus only decides whether the keyboard is dismissed on hiding;
     * clearSearch passes false and dismisses the keyboard itself.
     */
    boolean toggleSearch(boolean changeFocus) {
        boolean hasFocus;
        View view = rootView.findViewById(R.id.home_search_view);

        if (view.getVisibility() == View.VISIBLE) {
            hideWithAnimation(view);

            if (changeFocus) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            hasFocus = false;
        } else {
            // Raises the bar above its sibling views so the list does not draw over it while it
            // slides in.
            view.bringToFront();
            view.setVisibility(View.VISIBLE);
            showWithAnimation(view);
            EditText editText = (EditText) rootView.findViewById(R.id.home_search_txt);
            editText.requestFocus();
            hasFocus = true;
        }

        return hasFocus;
    }

    /**
     * Runs from onActivityCreated, after onCreateView has set rootView. The list view is looked up
     * through the activity, while the empty view comes from rootView.
     */
    public void setupList() {
        adapter = new HomeListAdapter(getActivity(), loadChannels());
        listView = (ListView) getActivity().findViewById(R.id.fsc_subchnlList);
        listView.setAdapter(adapter);
        // The empty view shows whenever the adapter has no rows, for example when a search matches
        // nothing.
        listView.setEmptyView(rootView.findViewById(R.id.empty));

        IconTextView iconTextView = (IconTextView) rootView.findViewById(R.id.empty);
        iconTextView.setText(getString(R.string.no_content));

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int scrollPositiion, int visibleItemCount, int totalItemCount) {
                // Show the search bar once the list is scrolled, hide it again at the top unless a search is active
                if ((scrollPositiion != 0 && totalItemCount > visibleItemCount) && (rootView.findViewById(R.id.home_search_view).getVisibility() == View.GONE)) {
                    toggleSearch(true);
                }



                // Back at row 0 the bar hides again, unless a search is active.
                if (scrollPositiion == 0 && rootView.findViewById(R.id.home_search_view).getVisibility() == View.VISIBLE && !searching) {
                    toggleSearch(true);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }
        });


        listView.setOnItemClickListener(new ItemClickListener());
        listView.setLongClickable(true);
        // Chat-thread rows return false and leave the long press unconsumed. Channel rows open
        // ChannelViewActivity with the row's id and consume it.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
                Selection selection = (Selection) adapterView.getItemAtPosition(pos);

                if (selection.isGroup) {
                    return false;
                } else {
                    Intent intent = new Intent(getActivity(), ChannelViewActivity.class);
                    intent.putExtra("channelID", selection.getId());
                    startActivity(intent);
                }

                return true;
            }
        });
    }

    public void showWithAnimation(View view) {
        // Mirrors hideWithAnimation: it slides from one view-height above into place. The caller
        // must already have made the view VISIBLE.
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, -view.getHeight(), 0.0f);
        translateAnimation.setDuration(500);
        translateAnimation.setFillBefore(true);
        view.startAnimation(translateAnimation);
    }

    /**
     * Builds the list in a fixed order: channel rows first, then chat threads when allowed. Each
     * channel column is read by name with getColumnIndexOrThrow, so a query missing a column
     * throws rather than yielding a default.
     */
    ArrayList<Selection> loadChannels() {
        ArrayList<Selection> result = new ArrayList<>();

        // For example, clearSearch sets the query to "" and then refreshes, and this check turns
        // searching off so the full query runs.
        if (searchQuery.isEmpty()) {
            searching = false;
        }

        Cursor cursor;

        if (searching) {
            cursor = database.searchSubscribedChannels(channelType, searchQuery);
        } else {
            cursor = database.getSubscribedChannels(channelType);
        }

        // moveToFirst is false on an empty cursor, so the loop is skipped, and the cursor is still
        // closed below.
        if (cursor.moveToFirst()) {
            do {
                Kast kast = new Kast(
                        cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("ChannelServerID")),
                        cursor.getString(cursor.getColumnIndexOrThrow("ChannelName")),
                        cursor.getString(cursor.getColumnIndexOrThrow("ChannelHandle")),
                        cursor.getString(cursor.getColumnIndexOrThrow("ChannelCategory")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("ChannelType")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("MessageContentType")),
                        cursor.getString(cursor.getColumnIndexOrThrow("MessageContent")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("IsMyMsg")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("MessageDelveryStatus")),
                        cursor.getString(cursor.getColumnIndexOrThrow("MsgFromName")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("ChatUnreadCount")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("UnReadCount")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("IsEnabledNotification")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("ApprovalStatus")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("AuthorType")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("SubscriberAuthorType")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("LastMsgContType")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("IsParticipated")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("IsPollClosed")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("HasNewUpdate")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("IsApprovalReceipt")),
                        parseDate(cursor.getString(cursor.getColumnIndexOrThrow("LastMsgReceivedOn"))),
                        cursor.getString(cursor.getColumnIndexOrThrow("ChannelLogo")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("IsLastMsgRead")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("IsAgreedToShareMobileNo")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("IsMVR")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("IsAgreedToShareLocation")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("isLocationReq")),
                        cursor.getString(cursor.getColumnIndexOrThrow("LastMsgTitle")),
                        cursor.getString(cursor.getColumnIndexOrThrow("AccountHandle")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("SubscApprovalStatus")),
                        cursor.getInt(cursor.getColumnIndex("iSLastChatRead")),
                        parseDate(cursor.getString(cursor.getColumnIndexOrThrow("KastDate"))),
                        parseDate(cursor.getString(cursor.getColumnIndexOrThrow("ChatDate"))),
                        cursor.getString(cursor.getColumnIndexOrThrow("ChannelDesc")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("ChannelCategoryServerID")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("CategoryWeight"))
                );

                Selection selection = new Selection(kast);
                result.add(selection);
            } while (cursor.moveToNext());
        }

        // Closed before the second query opens, so at most one cursor is held at a time.
        cursor.close();

        // Chat threads are added only for channelType 0, or for every type when appTheme is 0.
        if (channelType == 0 || ServerConfig.appTheme == 0) {
            Cursor cursor1;

            // The thread queries take only the search text; channelType does not filter them.
            if (searching) {
                cursor1 = database.searchChatThreads(searchQuery);
            } else {
                cursor1 = database.getChatThreads();
            }


            if (cursor1.moveToFirst()) {
                do {
                    String senderName;

                    // Status values 1 and 2 show the stored creator value unchanged; every other
                    // status masks it.
                    if (cursor1.getInt(cursor1.getColumnIndex("ChatThreadOneToOneStatus")) == 2 || cursor1.getInt(cursor1.getColumnIndex("ChatThreadOneToOneStatus")) == 1) {
                        senderName = cursor1.getString(cursor1.getColumnIndex("ThreadCreatorNo"));
                    } else {
                        // Mask the creator's number, keeping only the first four and the last two characters
                        String mobileNo = cursor1.getString(cursor1.getColumnIndex("ThreadCreatorNo"));
                        // The class [[a-z][0-9]] matches lowercase letters and digits, so other
                        // characters in the middle survive. For example, "+9112345678" gives
                        // "+911", then "XXXXX", then "78". The value must be non-null and at least
                        // six characters long, or substring throws.
                        String placeHolder = mobileNo.substring(4, mobileNo.length() - 2).replaceAll("[[a-z][0-9]]", "X");
                        senderName = mobileNo.substring(0, 4) + placeHolder + mobileNo.substring(mobileNo.length() - 2, mobileNo.length());
                    }

                    // CreatedDate, MessageContent and MsgFromName are turned from null into "".
                    // The other string columns pass through as read, and several arguments are
                    // fixed at 0 or "".
                    ChatGroup chatGroup = new ChatGroup(
                            cursor1.getInt(cursor1.getColumnIndex("_id")),
                            cursor1.getInt(cursor1.getColumnIndex("UnReadCount")),
                            cursor1.getInt(cursor1.getColumnIndex("ThreadType")),
                            cursor1.getInt(cursor1.getColumnIndex("MessageContentType")),
                            ((cursor1.getString(cursor1.getColumnIndex("CreatedDate"))) != null ? cursor1.getString(cursor1.getColumnIndex("CreatedDate")) : ""),
                            ((cursor1.getString(cursor1.getColumnIndex("MessageContent"))) != null ? cursor1.getString(cursor1.getColumnIndex("MessageContent")) : ""),
                            ((cursor1.getString(cursor1.getColumnIndex("MsgFromName"))) != null ? cursor1.getString(cursor1.getColumnIndex("MsgFromName")) : ""),
                            cursor1.getInt(cursor1.getColumnIndex("FromUserType")),
                            0L,
                            0,
                            0,
                            "",
                            cursor1.getString(cursor1.getColumnIndex("ThreadPhotoURL")),
                            cursor1.getString(cursor1.getColumnIndex("ThreadCreatorName")),
                            senderName,
                            0L,
                            cursor1.getString(cursor1.getColumnIndex("ThreadID")),
                            cursor1.getInt(cursor1.getColumnIndex("MessageDelveryStatus")),
                            cursor1.getInt(cursor1.getColumnIndex("IsMyMsg"))
                    );

                    Selection selection = new Selection(chatGroup);
                    result.add(selection);
                } while (cursor1.moveToNext());
            }

            cursor1.close();
        }

        return result;
    }

    /**
     * Empty text leaves searching unchanged and reloads nothing, yet searchQuery becomes "". The
     * next refresh therefore resets searching and shows the full list. Non-empty text sets
     * searching, hides the keyboard using the tapped view's window token, and reloads.
     */
    void performSearch(View view) {
        EditText editText = (EditText) rootView.findViewById(R.id.home_search_txt);
        searchQuery = editText.getText().toString();

        if (!searchQuery.isEmpty()) {
            searching = true;
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            new MessageMapper(getActivity());
            refreshList();

            if (!adapter.isEmpty()) {
            }
        }
    }

    /**
     * Called from onCreateView once rootView exists. It starts the field empty, gives the clear
     * button the icon font from assets, and wires the search button, the clear button, the
     * keyboard search action and the text watcher.
     */
    void setupSearchViews() {
        EditText editText = (EditText) rootView.findViewById(R.id.home_search_txt);
        editText.setText("");
        TextView clearBtn = (TextView) rootView.findViewById(R.id.clearBtn);
        Typeface iconFont = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
        clearBtn.setTypeface(iconFont);
        rootView.findViewById(R.id.home_search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSearch(view);
            }
        });

        // The field is always emptied, but the list and bar are reset only while a search is
        // active. setText("") also fires afterTextChanged, which hides this button.
        rootView.findViewById(R.id.clearBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText editText = (EditText) rootView.findViewById(R.id.home_search_txt);
                editText.setText("");
                clearSearchIfActive();
            }
        });

        EditText editText1 = (EditText) rootView.findViewById(R.id.home_search_txt);
        editText1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Consumes only the keyboard's search action; any other action returns false and
                // gets default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(textView);
                    return true;
                }

                return false;
            }
        });

        editText1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeps the clear button visible exactly while the field holds text.
                if (editable.length() > 0) {
                    rootView.findViewById(R.id.clearBtn).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.clearBtn).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * toggleSearch flips the bar, which normally hides it here, and false leaves the keyboard to
     * be dismissed below with rootView's token. The refresh runs after searchQuery is emptied, so
     * loadChannels turns searching off.
     */
    public void clearSearch() {
        toggleSearch(false);
        searchQuery = "";
        EditText editText = (EditText) rootView.findViewById(R.id.home_search_txt);
        editText.setText("");
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        refreshList();
    }

    /**
     * Stops a clear with no active search from toggling the bar or reloading the list.
     */
    public void clearSearchIfActive() {
        if (searching) {
            clearSearch();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ResultListener) {
            host = (ResultListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The store must exist before setupList first calls loadChannels in onActivityCreated.
        database = new LocalDataStore(getActivity());

        // The same receiver is registered three times, once per action; the single
        // unregisterReceiver call in onDestroy removes all three.
        getActivity().registerReceiver(deleteReceiver, new IntentFilter("NewMsg"));
        getActivity().registerReceiver(deleteReceiver, new IntentFilter("DELETE_REQUEST"));
        getActivity().registerReceiver(deleteReceiver, new IntentFilter("UPDATE_COUNT"));

        // unreadReceiver is registered only when appTheme is 0, and onDestroy checks the same
        // condition, so the two must stay in step.
        if (ServerConfig.appTheme == 0) {
            getActivity().registerReceiver(unreadReceiver, new IntentFilter("KAST.CHAT.NEWMSG"));
            getActivity().registerReceiver(unreadReceiver, new IntentFilter("KAST.CHAT.MSG_STAT"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_subscribed_channel, container, false);

        setupSearchViews();

        // Read before onActivityCreated, so the first load already uses it. getArguments must not
        // be null here.
        channelType = getArguments().getInt("channelType", 0);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every screen launched from a row uses request code 26, so any return from them reloads
        // the list whatever its resultCode.
        if (requestCode == 26) {
            refreshList();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupList();
    }

    @Override
    public void onDestroy() {
        // Also drops the NewMsg and UPDATE_COUNT registrations, since all filters of a receiver go
        // together.
        getActivity().unregisterReceiver(deleteReceiver);

        if (ServerConfig.appTheme == 0) {
            getActivity().unregisterReceiver(unreadReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((HomeActivity) getActivity()).currentScreen = "SubscribedChannel";
        ((HomeActivity) getActivity()).updateToolbarForScreen(getString(R.string.config_appname));

        // The flag is cleared before the reload, so each pending request causes one refresh. The
        // casts require the host activity to be a HomeActivity.
        if (((LKApp) getActivity().getApplicationContext()).refreshPending == 1) {
            ((LKApp) getActivity().getApplicationContext()).refreshPending = 0;
            refreshList();
        }
    }

    /**
     * Chat-thread rows open KastChatActivity with the thread's own fields. Channel rows dispatch
     * on the row's kastType: 4 or 5 look up threads, 6 opens CabinetListActivity, 7 opens
     * DirectoryActivity, 3 shows FormGalleryFrag, and anything else shows KastInbox.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            Selection selection = (Selection) adapterView.getItemAtPosition(pos);

            if (selection.isGroup) {
                Intent intent = new Intent(getActivity(), KastChatActivity.class);
                // The cast makes the extra a long extra rather than an int.
                intent.putExtra("pthreadid", (long) selection.groupRef.id);
                intent.putExtra("kastid", 0);
                intent.putExtra("title", selection.groupRef.title);
                intent.putExtra("channelid", selection.groupRef.channelId);
                intent.putExtra("titlesub", selection.groupRef.subtitle);
                intent.putExtra("threadtype", selection.groupRef.threadType);
                intent.putExtra("onetoonedestdid", selection.groupRef.oneToOneDestId);
                startActivityForResult(intent, 26);
            } else {

                String channelName = selection.dataRef.title;
                String creatorName = selection.dataRef.creatorName;
                Long channelId = selection.dataRef.channelId;
                String kastContentType = selection.dataRef.kastContentTypeName;
                // This local shadows the field of the same name and holds the row's kastType, not
                // the fragment's filter.
                int channelType = selection.dataRef.kastType;


                if ((channelType == 4|| channelType == 5)) {

                    LocalDataStore localDataStore = new LocalDataStore(getActivity());
                    Cursor threadCursor;

                    // Threads are looked up by the adapter row id. That id is also sent as
                    // "channelid" in these intents, while dataRef.channelId goes only to
                    // showScreen.
                    threadCursor = localDataStore.getChannelThreads(id);

                    // No thread opens a fresh chat with pthreadid 0, exactly one opens that thread
                    // directly, and two or more open ChatThreadList to choose from.
                    if (threadCursor.getCount() == 0) {
                        Intent intent = new Intent(getActivity(), KastChatActivity.class);
                        intent.putExtra("pthreadid", 0);
                        intent.putExtra("kastid", 0);
                        intent.putExtra("title", channelName);
                        intent.putExtra("channelid", id);
                        intent.putExtra("titlesub", creatorName);

                        // kastType 4 maps to thread type 4, and kastType 5 maps to thread type 3.
                        if (channelType == 4)
                            intent.putExtra("threadtype", 4);
                        else
                            intent.putExtra("threadtype", 3);

                        startActivityForResult(intent, 26);
                    } else if (threadCursor.getCount() == 1) {
                        threadCursor.moveToFirst();

                        long threadID = threadCursor.getLong(threadCursor.getColumnIndex("_id"));


                        Intent intent = new Intent(getActivity(), KastChatActivity.class);
                        intent.putExtra("pthreadid", threadID);
                        intent.putExtra("kastid", 0);
                        intent.putExtra("title", channelName);
                        intent.putExtra("channelid", id);
                        intent.putExtra("titlesub", creatorName);

                        if (channelType == 4)
                            intent.putExtra("threadtype", 4);
                        else
                            intent.putExtra("threadtype", 3);

                        startActivityForResult(intent, 26);
                    } else {
                        Intent intent = new Intent(getActivity(), ChatThreadList.class);
                        intent.putExtra("kastid", 0);
                        intent.putExtra("title", channelName);
                        intent.putExtra("channelid", id);
                        startActivityForResult(intent, 26);
                    }

                    // Closed after whichever of the three branches ran.
                    threadCursor.close();

                } else if (channelType == 6) {
                    Intent intent = new Intent(getActivity(), CabinetListActivity.class);
                    intent.putExtra("title", channelName);
                    intent.putExtra("channelid", id);
                    // The extra keys differ from the dataRef field names; for example, description
                    // is sent as "channelHandle".
                    intent.putExtra("channelHandle", selection.dataRef.description);
                    startActivityForResult(intent, 26);
                } else if (channelType == 7) {
                    Intent intent = new Intent(getActivity(), DirectoryActivity.class);
                    intent.putExtra("title", channelName);
                    intent.putExtra("channelid", id);
                    intent.putExtra("channelHandle", selection.dataRef.description);
                    intent.putExtra("channelcategory", selection.dataRef.url);
                    // Here url goes out as "channelcategory", fromName as "channelIconURL",
                    // chatUserStatus as "subscriberAuthType" and chatUnread as "authorType".
                    intent.putExtra("channelIconURL", selection.dataRef.fromName);
                    intent.putExtra("subscriberAuthType", selection.dataRef.chatUserStatus);
                    intent.putExtra("authorType", selection.dataRef.chatUnread);
                    intent.putExtra("channelType",  selection.dataRef.kastType);
                    startActivityForResult(intent, 26);
                } else if (channelType == 3) {
                    ((HomeActivity) getActivity()).showScreen("FormGalleryFrag", true, id, channelName, channelId, kastContentType);
                } else {
                    ((HomeActivity) getActivity()).showScreen("KastInbox", true, id, channelName, channelId, kastContentType);
                }
            }
        }
    }
}

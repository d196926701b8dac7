/*
 * Shows the home list of chat threads and standalone channels read from KastDatabase, with a
 * slide-in search bar that filters both. onCreateView inflates the layout, then setupList builds a
 * fresh ChatListAdapter and calls loadThreads, which merges a thread cursor and a channel cursor
 * into ChatGroup rows. The same setupList rebuild runs when either broadcast receiver fires and
 * when a chat screen opened with request code 26 returns. searchQuery and searchActive hold the
 * search state: loadThreads filters whenever searchQuery is non-empty, and the scroll listener
 * leaves the bar open while searchActive is true.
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
import com.telbeto.veritak.activities.ChatThreadList;
import com.telbeto.veritak.activities.ContactActivity;
import com.telbeto.veritak.activities.HomeActivity;
import com.telbeto.veritak.activities.KastChatActivity;
import com.telbeto.veritak.adapters.ChatListAdapter;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.database.KastDatabase;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.models.ChatGroup;
import com.telbeto.veritak.utils.MessageMapper;

import java.util.ArrayList;

/**
 * Home Tab list to show list of message threads
 */
public class ChatThreadListFragment extends Fragment {

    /**
     * Registered in onCreate and unregistered in onDestroy; setupList reads rootView, so a
     * broadcast is only handled once onCreateView has set it.
     */
    private BroadcastReceiver newMsgReceiver = new BroadcastReceiver() { //on message -> reload chat thread
        @Override
        public void onReceive(Context context, Intent intent) {
            setupList();
        }
    };
    /**
     * Same full rebuild as newMsgReceiver, for "KAST.CHAT.MSG_STAT" broadcasts, so delivery-status
     * changes reach the list rows.
     */
    private BroadcastReceiver msgStatReceiver = new BroadcastReceiver() { //on message status change -> reload chat thread
        @Override
        public void onReceive(Context context, Intent intent) {
            setupList();
        }
    };
    /**
     * Icon font loaded from the assets in onCreate.
     */
    public Typeface iconFont;
    /**
     * Taken from the application-wide session when the fragment object is constructed.
     */
    public DeviceRegistrationRequest appState = LKApp.instance.session;
    /**
     * Assigned in setupList, which gives it a new adapter and new listeners on every call.
     */
    public ListView threadList;
    /**
     * Recreated by each setupList call; loadThreads fills it through setItems.
     */
    ChatListAdapter adapter;
    /**
     * True only between a non-empty submitSearch and clearSearch; while true, scrolling back to
     * the top does not close the search bar.
     */
    public boolean searchActive = false;
    /**
     * Empty means no filter, and loadThreads then uses the unfiltered thread and unlinked-channel
     * queries.
     */
    String searchQuery = "";
    /**
     * Set in onCreateView; the list, search and toggle methods all read views from it, so they
     * must not run before it exists.
     */
    View rootView;

    /**
     * Slides the view up by its own height over 500 ms; visibility becomes GONE in the same call,
     * not when the animation ends.
     */
    public void hideView(final View v) {
        TranslateAnimation tAnim = new TranslateAnimation(0, 0, 0, -v.getHeight());
        tAnim.setDuration(500);
        tAnim.setFillBefore(true);
        v.startAnimation(tAnim);
        v.setVisibility(View.GONE);
    }

    /**
     * Flips the search bar and returns true when it is now shown. Showing brings it above the list
     * and focuses the search field; hiding closes the soft keyboard only when hidekeyboard is
     * true.
     */
    boolean toggleSearch(boolean hidekeyboard) {
        boolean showing = false;
        final View v = rootView.findViewById(R.id.home_search_view);

        if (v.getVisibility() == View.VISIBLE) {
            hideView(v);
            if (hidekeyboard) {
                InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            showing = false;
        } else {
            v.bringToFront();
            v.setVisibility(View.VISIBLE);
            showView(v);
            ((EditText) rootView.findViewById(R.id.home_search_txt)).requestFocus();
            showing = true;
        }
        return showing;
    }

    /**
     * Empties the search text and wires its controls: the search button and the keyboard's search
     * action both go to submitSearch, and the clear button empties the text and reloads the full
     * list only if a search had been submitted.
     */
    void setupSearch() {
        ((EditText) rootView.findViewById(R.id.home_search_txt)).setText("");
        // The clear button draws its glyph from this asset font.
        Typeface materialdesignicons_font = Typeface.createFromAsset(this.getActivity().getAssets(), "fontawesome-webfont.ttf");
        ((TextView) rootView.findViewById(R.id.clearBtn)).setTypeface(materialdesignicons_font);
        rootView.findViewById(R.id.home_search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSearch(v);
            }
        });
        rootView.findViewById(R.id.clearBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) rootView.findViewById(R.id.home_search_txt)).setText("");
                clearSearchIfActive();
            }
        });
        ((EditText) rootView.findViewById(R.id.home_search_txt)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false so their default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    submitSearch(v);
                    return true;
                }
                return false;
            }
        });
        ((EditText) rootView.findViewById(R.id.home_search_txt)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is visible only while the field holds text.
                if (s.length() > 0) {
                    rootView.findViewById(R.id.clearBtn).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.clearBtn).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Rebuilds the adapter's rows from two queries, threads first and then channels, each chosen
     * by whether searchQuery is empty. Each thread row is mapped by its ThreadType: 5 carries the
     * creator's phone number, types other than 1, 2 and 5 are shown as channel threads, and types
     * 1 and 2 become kast threads. Null CreatedDate, MessageContent and MsgFromName values become
     * empty strings.
     */
    void loadThreads() {

        ArrayList<ChatGroup> temp = new ArrayList<ChatGroup>();
        KastDatabase dbkast = new KastDatabase(LKApp.instance);
        Cursor chatCursor;
        if (searchQuery.isEmpty()) {
            chatCursor = dbkast.getChatThreadsWithKasts();
        } else {
            chatCursor = dbkast.searchThreads(searchQuery);
        }

        // The count check keeps the do-while from reading a row of an empty cursor.
        if (chatCursor.getCount() >= 1) {
            chatCursor.moveToFirst();
            do {
                if (chatCursor.getInt(chatCursor.getColumnIndex("ThreadType")) == 5) {
                    String displayPhone;
                    // Status 1 or 2 shows the creator's full number; any other status shows it
                    // masked.
                    if (chatCursor.getInt(chatCursor.getColumnIndex("ChatThreadOneToOneStatus")) == 2 || chatCursor.getInt(chatCursor.getColumnIndex("ChatThreadOneToOneStatus")) == 1) {
                        displayPhone = chatCursor.getString(chatCursor.getColumnIndex("ThreadCreatorNo"));
                    } else {
                        // mask the middle of the creator's number, keeping the first 4 and last 2 characters
                        String phone = chatCursor.getString(chatCursor.getColumnIndex("ThreadCreatorNo"));
                        // The character class matches lowercase letters and digits only, so
                        // characters such as '+' stay. Example: "ab12cd34ef" keeps "ab12" and "ef"
                        // and masks "cd34", giving "ab12XXXXef". The number needs at least six
                        // characters for these substrings.
                        String hidden = phone.substring(4, phone.length() - 2).replaceAll("[[a-z][0-9]]", "X");
                        displayPhone = phone.substring(0, 4) + hidden + phone.substring(phone.length() - 2, phone.length());
                    }

                    temp.add(new ChatGroup(chatCursor.getInt(chatCursor.getColumnIndex("_id")),
                            chatCursor.getInt(chatCursor.getColumnIndex("UnReadCount")),
                            chatCursor.getInt(chatCursor.getColumnIndex("ThreadType")),
                            chatCursor.getInt(chatCursor.getColumnIndex("MessageContentType")),
                            chatCursor.getString(chatCursor.getColumnIndex("CreatedDate")) == null ? "" : chatCursor.getString(chatCursor.getColumnIndex("CreatedDate")),
                            chatCursor.getString(chatCursor.getColumnIndex("MessageContent")) == null ? "" : chatCursor.getString(chatCursor.getColumnIndex("MessageContent")),
                            chatCursor.getString(chatCursor.getColumnIndex("MsgFromName")) == null ? "" : chatCursor.getString(chatCursor.getColumnIndex("MsgFromName")),
                            chatCursor.getInt(chatCursor.getColumnIndex("FromUserType")), 0, 0, 0, "", chatCursor.getString(chatCursor.getColumnIndex("ThreadPhotoURL")), chatCursor.getString(chatCursor.getColumnIndex("ThreadCreatorName")), displayPhone, 0, chatCursor.getString(chatCursor.getColumnIndex("ThreadID")), chatCursor.getInt(chatCursor.getColumnIndex("MessageDelveryStatus")), chatCursor.getInt(chatCursor.getColumnIndex("IsMyMsg"))));
                } else if (chatCursor.getInt(chatCursor.getColumnIndex("ThreadType")) != 1 && chatCursor.getInt(chatCursor.getColumnIndex("ThreadType")) != 2) {
                    // Keeps the text between the first and second '@' and shows it with a leading
                    // '@'; for example "news@daily" becomes "@daily". A handle with no '@' makes
                    // index 1 out of range.
                    String channelhandle = chatCursor.getString(chatCursor.getColumnIndex("ChannelHandle"));
                    channelhandle = channelhandle.split("@")[1];
                    temp.add(new ChatGroup(chatCursor.getInt(chatCursor.getColumnIndex("_id")),
                            chatCursor.getInt(chatCursor.getColumnIndex("UnReadCount")),
                            chatCursor.getInt(chatCursor.getColumnIndex("ThreadType")),
                            chatCursor.getInt(chatCursor.getColumnIndex("MessageContentType")),
                            chatCursor.getString(chatCursor.getColumnIndex("CreatedDate")) == null ? "" : chatCursor.getString(chatCursor.getColumnIndex("CreatedDate")),
                            chatCursor.getString(chatCursor.getColumnIndex("MessageContent")) == null ? "" : chatCursor.getString(chatCursor.getColumnIndex("MessageContent")),
                            chatCursor.getString(chatCursor.getColumnIndex("MsgFromName")) == null ? "" : chatCursor.getString(chatCursor.getColumnIndex("MsgFromName")),
                            chatCursor.getInt(chatCursor.getColumnIndex("FromUserType")),
                            chatCursor.getLong(chatCursor.getColumnIndex("ChannelID")),
                            0, 0, "", "", chatCursor.getString(chatCursor.getColumnIndex("ChannelName")), "@"
                            + channelhandle, 0, chatCursor.getString(chatCursor.getColumnIndex("ThreadID")), chatCursor.getInt(chatCursor.getColumnIndex("MessageDelveryStatus")), chatCursor.getInt(chatCursor.getColumnIndex("IsMyMsg"))));
                } else {
                    // Type 1 rows whose kastID is 0 are left out; type 2 rows are always kept.
                    boolean showThread = true;
                    if (chatCursor.getInt(chatCursor.getColumnIndex("ThreadType")) == 1) {
                        long kastid = chatCursor.getLong(chatCursor.getColumnIndex("kastID"));
                        if (kastid == 0) {
                            showThread = false;
                        }
                    }
                    if (showThread) {
                        // Kast rows take their unread count from the KCU column rather than
                        // UnReadCount.
                        temp.add(new ChatGroup(chatCursor.getInt(chatCursor.getColumnIndex("_id")), chatCursor.getInt(chatCursor.getColumnIndex("KCU")), chatCursor.getInt(chatCursor.getColumnIndex("ThreadType")),
                                chatCursor.getInt(chatCursor.getColumnIndex("MessageContentType")),
                                chatCursor.getString(chatCursor.getColumnIndex("CreatedDate")) == null ? "" : chatCursor.getString(chatCursor.getColumnIndex("CreatedDate")),
                                chatCursor.getString(chatCursor.getColumnIndex("MessageContent")) == null ? "" : chatCursor.getString(chatCursor.getColumnIndex("MessageContent")),
                                chatCursor.getString(chatCursor.getColumnIndex("MsgFromName")) == null ? "" : chatCursor.getString(chatCursor.getColumnIndex("MsgFromName")),
                                chatCursor.getInt(chatCursor.getColumnIndex("FromUserType")),
                                chatCursor.getLong(chatCursor.getColumnIndex("ChannelID")),
                                chatCursor.getInt(chatCursor.getColumnIndex("URLPath")),
                                chatCursor.getInt(chatCursor.getColumnIndex("URLType")), chatCursor.getString(chatCursor.getColumnIndex("MediaPath")),
                                chatCursor.getString(chatCursor.getColumnIndex("URL")), chatCursor.getString(chatCursor.getColumnIndex("Title")),
                                chatCursor.getString(chatCursor.getColumnIndex("ChannelName")), chatCursor.getLong(chatCursor.getColumnIndex("kastID")), chatCursor.getString(chatCursor.getColumnIndex("ThreadID")), chatCursor.getInt(chatCursor.getColumnIndex("MessageDelveryStatus")), chatCursor.getInt(chatCursor.getColumnIndex("IsMyMsg"))));
                    }
                }

                // Moving past the last row ends the loop through isAfterLast.
                chatCursor.moveToNext();
            } while (!chatCursor.isAfterLast());
        }

        // Closed before the channel query opens a second cursor from the same database object.
        chatCursor.close();

        // Channels are appended after all thread rows, so they appear below them.
        Cursor channelcursor;
        if (searchQuery.isEmpty()) {
            channelcursor = dbkast.getUnlinkedChannels();
        } else {
            channelcursor = dbkast.searchChannels(searchQuery);
        }
        if (channelcursor.moveToFirst()) {
            do {
                String chtype = channelcursor.getString(channelcursor.getColumnIndex("ChannelHandle"));
                chtype = chtype.split("@")[1];
                // Channels with ChannelType 4 keep type 4 and every other channel becomes type 3.
                // Their ChatGroup id is 0, and the channel's own _id goes where thread rows pass
                // ChannelID.
                int chtp = 3;
                if (channelcursor.getInt(channelcursor.getColumnIndex("ChannelType")) == 4)
                    chtp = 4;
                temp.add(new ChatGroup(0, 0, chtp, 0, "", "", "", channelcursor.getInt(channelcursor.getColumnIndex("AuthorType")),
                        channelcursor.getLong(channelcursor.getColumnIndex("_id")), 0, 0, "", "", channelcursor.getString(channelcursor.getColumnIndex("ChannelName")), "@"
                        + chtype, 0, "", 0, 0));
            } while (channelcursor.moveToNext());
        }
        channelcursor.close();
        // The new list replaces all previous rows before the view is told to redraw.
        adapter.setItems(temp);
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebinds the list view to a new, empty ChatListAdapter, installs click and scroll listeners
     * and loads rows. It runs at view creation, on each broadcast and on each return with request
     * code 26, so the list is rebuilt from the database every time.
     */
    public void setupList() {
        threadList = (ListView) rootView.findViewById(R.id.a_ctkast_list);
        threadList.setEmptyView(rootView.findViewById(android.R.id.empty));
        String emptyMessage = getString(R.string.no_content);
        ((TextView) rootView.findViewById(android.R.id.empty)).setText(emptyMessage);
        // Starts with null items; loadThreads supplies them.
        adapter = new ChatListAdapter(getContext(), null);
        threadList.setAdapter(adapter);

        threadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
                final ChatGroup sitem = (ChatGroup) parent.getAdapter().getItem(position);
                // A kast can have several chat threads, so the number of threads for sitem.kastId
                // picks the target: none opens a new chat with pthreadid 0, one opens that
                // thread's _id, and more opens ChatThreadList to choose from.
                if (sitem.threadType == 1 || sitem.threadType == 2) {
                    final KastDatabase dbkast = new KastDatabase(LKApp.instance);
                    final Cursor chatthreadCursor = dbkast.getChatThreadForKast(sitem.kastId);
                    if (chatthreadCursor.getCount() == 0) {
                        Intent chat = new Intent(ChatThreadListFragment.this.getContext(), KastChatActivity.class);
                        chat.putExtra("pthreadid", 0);
                        chat.putExtra("kastid", sitem.kastId);
                        chat.putExtra("title", sitem.title);
                        chat.putExtra("channelid", sitem.channelId);
                        chat.putExtra("titlesub", sitem.subtitle);
                        chat.putExtra("threadtype", sitem.threadType);
                        // Request code 26 makes onActivityResult rebuild the list when the chat
                        // screen returns.
                        startActivityForResult(chat, 26);
                    } else if (chatthreadCursor.getCount() == 1) {
                        chatthreadCursor.moveToFirst();
                        Intent chat = new Intent(ChatThreadListFragment.this.getContext(), KastChatActivity.class);
                        chat.putExtra("pthreadid", chatthreadCursor.getLong(chatthreadCursor.getColumnIndex("_id")));
                        chat.putExtra("kastid", sitem.kastId);
                        chat.putExtra("title", sitem.title);
                        chat.putExtra("channelid", sitem.channelId);
                        chat.putExtra("titlesub", sitem.subtitle);
                        chat.putExtra("threadtype", sitem.threadType);
                        startActivityForResult(chat, 26);
                    } else {
                        Intent chat = new Intent(ChatThreadListFragment.this.getContext(), ChatThreadList.class);
                        chat.putExtra("kastid", sitem.kastId);
                        chat.putExtra("title", sitem.title);
                        // channelid is passed as 0 here, not the item's channel id.
                        chat.putExtra("channelid", 0);
                        startActivityForResult(chat, 26);
                    }
                    chatthreadCursor.close();
                } else {
                    // Every other type opens its thread directly by the row id, with kastid 0 and
                    // the one-to-one destination id.
                    Intent chat = new Intent(ChatThreadListFragment.this.getContext(), KastChatActivity.class);
                    chat.putExtra("pthreadid", (long) sitem.id);
                    chat.putExtra("kastid", 0);
                    chat.putExtra("title", sitem.title);
                    chat.putExtra("channelid", sitem.channelId);
                    chat.putExtra("titlesub", sitem.subtitle);
                    chat.putExtra("threadtype", sitem.threadType);
                    chat.putExtra("onetoonedestdid", sitem.oneToOneDestId);
                    startActivityForResult(chat, 26);
                }
            }
        });

        threadList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            }

            @Override
            public void onScroll(final AbsListView absListView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Scrolling away from the first row of a list longer than the screen opens the
                // search bar if it is closed.
                if (firstVisibleItem != 0 && totalItemCount > visibleItemCount) {
                    if (rootView.findViewById(R.id.home_search_view).getVisibility() == View.GONE)
                        toggleSearch(true);
                }
                // Returning to the top closes the bar again unless a search is active, so
                // submitted results keep their bar open.
                if (firstVisibleItem == 0 && rootView.findViewById(R.id.home_search_view).getVisibility() == View.VISIBLE && !searchActive) {
                    toggleSearch(true);
                }
            }
        });
        loadThreads();
    }

    /**
     * Reverse of hideView: slides the view down from one height above into place over 500 ms. It
     * leaves visibility to the caller; toggleSearch sets VISIBLE before calling it.
     */
    public void showView(final View v) {
        TranslateAnimation tAnim = new TranslateAnimation(0, 0, -v.getHeight(), 0);
        tAnim.setDuration(500);
        tAnim.setFillBefore(true);
        v.startAnimation(tAnim);
    }

    /**
     * Copies the field text into searchQuery; only non-empty text marks the search active, hides
     * the keyboard and reloads the list. Empty text still overwrites searchQuery, so the next
     * reload shows everything.
     */
    void submitSearch(View v) {
        searchQuery = ((EditText) rootView.findViewById(R.id.home_search_txt)).getText().toString();
        if (!searchQuery.isEmpty()) {
            searchActive = true;
            InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            MessageMapper hmc = new MessageMapper(this.getActivity());
            loadThreads();
            if (!adapter.isEmpty()) {
            }
        }
    }

    /**
     * Ends a search: flips the bar through toggleSearch without its keyboard handling, resets the
     * query and flag, empties the field, closes the keyboard by the root view's token and reloads
     * the unfiltered list.
     */
    public void clearSearch() {
        toggleSearch(false);
        searchQuery = "";
        searchActive = false;
        ((EditText) rootView.findViewById(R.id.home_search_txt)).setText("");
        InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        loadThreads();
    }

    /**
     * The clear button resets the list only after a submitted search; otherwise emptying the text
     * changes nothing else.
     */
    public void clearSearchIfActive() {
        if (searchActive) {
            clearSearch();
        }
    }

    /**
     * Handle Response from different Activities
     * 26 --- Response from the chat screens opened from this list
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 26, used by every chat launch in the click listener, triggers a
        // rebuild.
        if (requestCode == 26) {
            setupList();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both receivers are registered here, before any view exists, and stay registered until
        // onDestroy.
        iconFont = Typeface.createFromAsset(this.getContext().getAssets(), "fontawesome-webfont.ttf");
        IntentFilter itFilter = new IntentFilter("KAST.CHAT.NEWMSG");
        getContext().registerReceiver(newMsgReceiver, itFilter);
        IntentFilter mssfilter = new IntentFilter("KAST.CHAT.MSG_STAT");
        this.getContext().registerReceiver(msgStatReceiver, mssfilter);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // setupList runs before setupSearch, and both read views from this layout.
        rootView = inflater.inflate(R.layout.activity_chat_thread_list_kast, container, false);
        setupList();
        setupSearch();
        // The new-chat button is shown only when ServerConfig.enableNewChatIcon is 1; its click
        // listener is set either way.
        if (ServerConfig.enableNewChatIcon == 1) {
            rootView.findViewById(R.id.new_chat).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.new_chat).setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.new_chat).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Context context = getContext();
                Intent subs = new Intent(context, ContactActivity.class);
                // Started without a request code, so coming back from contacts does not rebuild
                // the list through onActivityResult.
                ChatThreadListFragment.this.startActivity(subs);
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registrations in onCreate; Android throws IllegalArgumentException when
        // unregistering a receiver that is not registered.
        this.getContext().unregisterReceiver(this.newMsgReceiver);
        this.getContext().unregisterReceiver(msgStatReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((HomeActivity) this.getActivity()).currentScreen = "ChatTHreadList";
        ((HomeActivity) this.getActivity()).updateToolbarForScreen(getString(R.string.config_appname));
        // A chatListFlag of 1 is reset to 0; other values are left as they are.
        if (((LKApp) this.getActivity().getApplicationContext()).chatListFlag == 1) {
            ((LKApp) this.getActivity().getApplicationContext()).chatListFlag = 0;
        }
    }
}

/*
 * Shows a four-column grid of video cards for a search term, with a text box in the title view and
 * a drop-down list of suggested keys under it. Typing clears the suggestions. Then, 200 ms after
 * the last change, onTextChange asks the server for keys matching the keyword, and a non-empty
 * reply fills keys and animates the list open. Submitting the box or picking a key calls
 * loadVideos for page 0 with clearing. Selecting a card near the end of the grid asks for the next
 * page. The loading, requests and noMore fields stop overlapping, stale and pointless requests,
 * and loadPageComplete fills the adapter and marks the end of results.
 */
package cn.jalvivo.l2etv;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.app.VerticalGridFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SearchEditText;
import androidx.leanback.widget.TitleView;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvivo.l2etv.datas.Key;
import cn.jalvivo.l2etv.datas.Video;
import cn.jalvivo.l2etv.utils.Tools;
import cn.jalvivo.l2etv.views.CardView;
import cn.jalvivo.l2etv.views.KeyView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends VerticalGridFragment {
    private static final int COLUMNS = 4;
    private static final int ZOOM_FACTOR = 2;
    /**
     * Sent as the c parameter of each page request, and also the page size below which noMore is
     * set.
     */
    private static final int REQUEST_COUNT = 20;
    private ArrayObjectAdapter mAdapter;
    /**
     * The last page number that loaded without error; the next-page request asks for page + 1.
     */
    int page;
    String keyword;
    // The term of the results shown; keyword follows the box as it is typed.
    String searched;
    /**
     * True from the moment a request is sent until its reply is handled, and it blocks next-page
     * loads in the meantime.
     */
    boolean loading = false;
    /**
     * Each request takes the next number, and only the reply carrying the latest number is
     * applied.
     */
    int requests;
    /**
     * Set once a short page arrives. New searches reset it to false before calling loadVideos.
     */
    boolean noMore = false;
    Tools tools;
    SearchEditText searchText;
    ArrayList<Key> keys = new ArrayList<>();
    VerticalGridView keyListView;
    boolean keyListShowing = false;
    /**
     * Full open height of the key list, which the animator scales from 0 to 1.
     */
    int listHeight;
    /**
     * The same listener serves both the opening and the closing animation.
     */
    ValueAnimator.AnimatorUpdateListener keysListAnim = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            // ratio runs from 0 to 1 (or 1 to 0 when hiding), so 0.5 gives half of listHeight.
            float ratio = (float) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams params = keyListView.getLayoutParams();
            params.height = (int) (listHeight * ratio);
            keyListView.setLayoutParams(params);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tools = new Tools(this.getActivity());
        setupRowAdapter();
    }

    private void setupRowAdapter() {
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter(ZOOM_FACTOR);
        gridPresenter.setNumberOfColumns(COLUMNS);
        setGridPresenter(gridPresenter);

        // Every grid item is a Video, so one shared presenter answers for all of them.
        PresenterSelector cardPresenterSelector = new PresenterSelector() {
            Presenter presenter = new Presenter() {
                @Override
                public ViewHolder onCreateViewHolder(ViewGroup parent) {
                    return new ViewHolder(new CardView(getActivity()));
                }

                @Override
                public void onBindViewHolder(ViewHolder viewHolder, Object item) {
                    ((CardView) viewHolder.view).setData((Video) item);
                }

                @Override
                public void onUnbindViewHolder(ViewHolder viewHolder) {
                }
            };

            @Override
            public Presenter getPresenter(Object item) {
                return presenter;
            }
        };

        mAdapter = new ArrayObjectAdapter(cardPresenterSelector);
        setAdapter(mAdapter);

        gridPresenter.setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                if (itemViewHolder != null) {
                    Video video = (Video) item;
                    Intent intent = new Intent(getActivity(), PlayerActivity.class);
                    intent.putExtras(video.getBundle());
                    startActivity(intent);
                }
            }
        });

        gridPresenter.setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                // Despite its name, rows holds the item count. With 40 items and index 33, the
                // check is 40/4 - 33/4 = 10 - 8 = 2, which is within 2, so the next page is
                // requested.
                int index = mAdapter.indexOf(item);
                if (index >= 0) {
                    int rows = mAdapter.size();
                    if (rows / COLUMNS - index / COLUMNS <= 2) {
                        // searched is only set after a successful load, so no page is asked for
                        // before a first search succeeds.
                        if (searched.length() > 0) loadVideos(page + 1, searched, false);
                    }
                }
            }
        });
    }

    View.OnKeyListener topKeyListener;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // dp is 10 density pixels in screen pixels, so sizes below are in 10dp units; for example,
        // inputWidth is 650dp and the box height 48dp.
        int dp = Tools.dpToPx(getActivity(), 10);
        int inputWidth = dp * 65;
        searchText = new SearchEditText(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(inputWidth, (int) (dp * 4.8f));
        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMarginStart(dp * 9);
        params.setMarginEnd(dp * 9);
        searchText.setLayoutParams(params);
        searchText.setBackground(getActivity().getResources().getDrawable(R.drawable.background));
        searchText.setGravity(Gravity.CENTER_VERTICAL);
        searchText.setElevation(5f);
        searchText.setPadding(dp, 0, dp, 0);
        searchText.setMaxLines(1);
        searchText.setHint("拼音/名字");
        searchText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        searchText.setHintTextColor(getActivity().getResources().getColor(R.color.search_hint));
        searchText.setTextColor(getActivity().getResources().getColor(R.color.search_text));
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // 0 is the unspecified action sent for a hardware Enter key. The event is consumed
                // only when a KeyEvent is present, or for the keyboard's search action, which
                // comes without one.
                if (actionId == 0 || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (keyEvent != null || actionId == EditorInfo.IME_ACTION_SEARCH) {
                        String kw = textView.getText().toString().trim();
                        if (kw.length() > 0) {
                            noMore = false;
                            loadVideos(0, kw, true);
                        }
                        // An empty term still consumes the event, but nothing is searched.
                        return true;
                    }
                }
                return false;
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // keySelected turns this off while it writes the chosen key into the box, so a
                // selection does not restart the suggestion lookup.
                if (changeEnable) {
                    keyword = charSequence.toString();
                    keys.clear();
                    keyListView.getAdapter().notifyDataSetChanged();
                    hideKeysList();
                    // This debounces typing: each change cancels the pending lookup, so only a
                    // pause of 200 ms lets one request go out.
                    tools.getHandler().removeCallbacks(onTextChange);
                    tools.getHandler().postDelayed(onTextChange, 200);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        ((TitleView) getTitleView()).addView(searchText);


        // keys list
        listHeight = dp * (3 * 10);
        keyListView = new VerticalGridView(getActivity());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(inputWidth, listHeight);
        keyListView.setElevation(10f);
        lp.setMargins((int) (14.6 * dp), dp * (3 * 4 + 2), dp * (3 * 4 + 2), dp * 9);

        // Attached only to the first row, so pressing up from the top entry returns focus to the
        // text box.
        topKeyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                    searchText.requestFocus();
                    return true;
                }
                return false;
            }
        };

        keyListView.setAdapter(new RecyclerView.Adapter() {

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                KeyView view = new KeyView(getActivity(), inputWidth);
                RecyclerView.ViewHolder viewHolder = new RecyclerView.ViewHolder(view) {};
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read at click time. keySelected ignores anything out of
                        // range, such as -1 for a view without a position.
                        keySelected(viewHolder.getAdapterPosition());
                    }
                });

                return viewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
                KeyView view = (KeyView) viewHolder.itemView;
                if (keys.size() == 0) {
                    view.getTextView().setText((keyword.length() == 0) ? "请输入" : "Loading...");
                    view.setFocusable(false);
                } else {
                    view.getTextView().setText(keys.get(i).value);
                    view.setFocusable(true);
                }
                // if not in top,clean up listener
                viewHolder.itemView.setOnKeyListener((i == 0) ? topKeyListener : null);
            }

            @Override
            public int getItemCount() {
                return keys.size();
            }
        });
        keyListView.setLayoutParams(lp);
        keyListView.setBackground(getActivity().getDrawable(R.drawable.background));
        ((ViewGroup) view).addView(keyListView);

        searchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Down moves into the list only while it is visible; otherwise the key falls
                // through to normal focus handling.
                if (keyListView.getVisibility() == View.VISIBLE && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                    keyListView.requestFocus();
                    return true;
                }
                return false;
            }
        });
        // The list stays hidden until the first non-empty suggestion reply.
        keyListView.setVisibility(View.GONE);

        ((TitleView) getTitleView()).getSearchAffordanceView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Pressing right from the search icon jumps into the text box.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    searchText.requestFocus();
                    return true;
                }
                return false;
            }
        });
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                searchText.requestFocus();
            }
        }, 300);

    }

    Runnable onTextChange = new Runnable() {
        @Override
        public void run() {
            try {
                // An empty box sends nothing, because the list was already cleared and hidden on
                // the change.
                if (keyword.length() == 0) return;
                // The keyword is URL-encoded as UTF-8 so that spaces and non-ASCII text survive in
                // the query.
                String url = tools.getServer() + "/keys?k=" + URLEncoder.encode(keyword, "UTF-8");
                tools.requestApi(url, new Tools.OnApiRequestComplete() {
                    @Override
                    public void run(JSONObject obj, Exception error) {
                        // A reply that comes after the screen has gone is dropped.
                        if (error == null && getActivity() != null) {
                            try {
                                // A reply replaces the whole suggestion list rather than adding to
                                // it.
                                keys.clear();
                                JSONArray arr = obj.getJSONArray("result");
                                int length = arr.length();
                                for (int i = 0; i < length; i++) {
                                    keys.add(new Key(arr.getJSONObject(i)));
                                }
                                keyListView.getAdapter().notifyDataSetChanged();
                                // An empty result leaves the list closed.
                                if (keys.size() > 0) {
                                    // show
                                    showKeysList();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
    };

    boolean changeEnable = true;

    /**
     * The text is set with change handling off, and the search runs on the chosen key directly.
     * The list is hidden afterwards in either case.
     */
    void keySelected(int pos) {
        if (pos >= 0 && pos < keys.size()) {
            String kw = keys.get(pos).value;
            changeEnable = false;
            searchText.setText(kw);
            changeEnable = true;
            if (kw.length() > 0) {
                noMore = false;
                loadVideos(0, kw, true);
            }
            hideKeysList();

        }
    }

    /**
     * The flag stops a second open from restarting the animation. The list is made visible before
     * its height starts growing from 0.
     */
    void showKeysList() {
        if (!keyListShowing) {
            ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
            anim.addUpdateListener(keysListAnim);
            keyListView.setVisibility(View.VISIBLE);
            anim.setDuration(300);
            anim.start();
            keyListShowing = true;
        }
    }

    /**
     * The flag is cleared before the animation starts. The end handler checks it again, so a show
     * started during the close keeps the list visible.
     */
    void hideKeysList() {
        if (keyListShowing) {
            keyListShowing = false;
            ValueAnimator anim = ValueAnimator.ofFloat(1f, 0f);
            anim.addUpdateListener(keysListAnim);
            anim.setDuration(300);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // A show started meanwhile keeps the list.
                    if (!keyListShowing) keyListView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            anim.start();
        }
    }

    /**
     * Returns true only when a request was sent. Nothing is sent after the last page, or for a next
     * page while another load is pending. A new search is sent at once, and the reply of any
     * earlier request is then dropped.
     */
    boolean loadVideos(final int pageNum, final String kw, final boolean clear) {
        // Only a reset of noMore, done by callers before each new search, lets requests through
        // again after the end of results.
        if (noMore) return false;
        // A clearing search skips the loading guard. Its higher request number then makes the
        // reply of the pending request stale.
        if (loading && !clear) return false;
        loading = true;
        // For example, if a next-page request took 5 and a new search takes 6, the reply to 5 then
        // fails the requests check and is ignored.
        final int request = ++requests;
        try {
            // Requests page p with c = 20 results, with the t=s parameter and the term appended
            // encoded.
            String url = tools.getServer() + "/videos?p=" + pageNum + "&t=s&c=" + REQUEST_COUNT + "&k=";
            url += URLEncoder.encode(kw, "UTF-8");
            tools.requestApi(url, new Tools.OnApiRequestComplete() {
                @Override
                public void run(JSONObject obj, Exception error) {
                    // A reply that is not the latest, or that arrives after the fragment has left
                    // its activity, is dropped without touching loading.
                    if (request != requests || getActivity() == null) return;
                    if (error == null) {
                        // Page and term are committed only on success, so a failed page is
                        // requested again on the next near-end selection.
                        page = pageNum;
                        searched = kw;
                    }
                    loadPageComplete(obj, error, clear);
                }
            });
            return true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return false;
    }

    void loadPageComplete(JSONObject obj, Exception e, boolean clear) {
        // loading is cleared on success and on error alike, so the next selection near the end can
        // try again.
        loading = false;
        if (e == null) {
            try {
                // The grid is emptied before parsing, so a reply that fails to parse on a new
                // search leaves the grid empty.
                if (clear) mAdapter.clear();
                JSONArray arr = obj.getJSONArray("result");
                int len = arr.length();
                if (len > 0) {
                    ArrayList<Video> videos = new ArrayList<Video>();
                    for (int i = 0; i < len; i++) {
                        JSONObject vd = arr.getJSONObject(i);
                        videos.add(new Video(vd));
                    }
                    // New cards are appended after the existing ones, keeping earlier pages in
                    // place.
                    mAdapter.addAll(mAdapter.size(), videos);
                }
                // REQUEST_COUNT is the c sent in the query, so a short page such as 13 items
                // marks the end of results.
                if (len < REQUEST_COUNT) {
                    noMore = true;
                    Toast.makeText(getActivity(), R.string.no_more, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException je) {
                je.printStackTrace();
                Toast.makeText(getActivity(), getString(R.string.read_failed), Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(getActivity(), getString(R.string.read_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true when the back press was used to close the key list, and false when the list was
     * already closed.
     */
    public boolean onBackPressed() {
        if (keyListShowing) {
            hideKeysList();
            return true;
        } else {
            return false;
        }
    }
}

/*
 * Shows one video's cover, title and description with a play button, above a single-row grid of
 * other videos from the same group. setVideo fills the header and, when a comma-separated tag
 * starts with '@', requests page 0 of that group from the server's /videos endpoint. The grid's
 * selection listener requests the next page as the selection nears the end; loading, hasMore and
 * page are shared between that listener and the request callback so only one request runs at a
 * time. Clicking a card replaces the header video without reloading the grid, and the play button
 * opens PlayerActivity for whichever video the header currently shows.
 */
package cn.jalvivo.l2etv;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.jalvivo.l2etv.datas.Video;
import cn.jalvivo.l2etv.utils.Tools;
import cn.jalvivo.l2etv.views.CardContainer;
import cn.jalvivo.l2etv.views.CardView;
import cn.jalvivo.l2etv.views.ImageView;
import cn.jalvivo.l2etv.views.TVButton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoFragment extends Fragment {
    /**
     * Page size sent as c; a page shorter than this marks the end of the group.
     */
    private static final int REQUEST_COUNT = 20;
    ImageView coverView;
    TextView titleView, desView;
    TVButton playButton;
    Video video;
    /**
     * Group name taken from the first '@' tag; it stays null when there is none, and then no grid
     * request is made.
     */
    String gName;
    String[] tags;
    HorizontalGridView gridView;
    ArrayList<Video> gVideos = new ArrayList<>();
    /**
     * hasMore turns true only after a full page arrives; loading blocks overlapping requests.
     */
    boolean hasMore = false, loading = false;
    /**
     * Last page that loaded successfully; the next request asks for page + 1.
     */
    int page = 0;
    Tools tools;

    public void setVideo(Video video){
        this.video = video;
        if(video != null) {
            coverView.setUrl(video.cover);
            titleView.setText(video.name);
            desView.setText(video.des);
            tags = video.tags.split(",");
            gName = null;
            // a tag starting with '@' names the group whose videos are listed below
            for(final String tag : tags){
                if(tag.length() > 0 && tag.charAt(0) == '@') {
                    gName = tag.substring(1);
                    break;
                }
            }
            // clean=true replaces the previous list with page 0 of the new group.
            if(gName != null)
                requestSetVideos(0, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        coverView = view.findViewById(R.id.coverView);
        titleView = view.findViewById(R.id.titleView);
        desView = view.findViewById(R.id.desView);
        playButton = view.findViewById(R.id.playButton);

        gridView = view.findViewById(R.id.gridView);
        gridView.setNumRows(1);
        gridView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                CardContainer cardContainer = new CardContainer(getActivity());
                // Each card is 210 by 180 dp, converted to pixels.
                cardContainer.setSize(Tools.dpToPx(getActivity(), 210), Tools.dpToPx(getActivity(), 180));
                CardView cardView = new CardView(getActivity());
                cardContainer.setCardView(cardView);
                // An empty anonymous subclass, because ViewHolder is abstract.
                final RecyclerView.ViewHolder viewHolder = new RecyclerView.ViewHolder(cardContainer) {};
                cardContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read at click time, so it reflects the current list;
                        // NO_POSITION (-1) is ignored by onCheckedVideo.
                        onCheckedVideo(viewHolder.getAdapterPosition());
                    }
                });
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                CardContainer cardContainer = (CardContainer) holder.itemView;
                CardView cardView = (CardView) cardContainer.getCardView();
                cardView.setData(gVideos.get(position));
            }


            @Override
            public int getItemCount() {
                return gVideos.size();
            }
        });
        gridView.setHorizontalFadingEdgeEnabled(true);
        // With 20 videos loaded, selecting index 17 (17 >= 20 - 3) requests the next page, unless
        // one is already loading or the last page was short.
        gridView.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelectedAndPositioned(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                // load the next page when the selection nears the end of the list
                if(!loading && hasMore && position >= gVideos.size() - 3)
                    requestSetVideos(page + 1, false);
            }
        });

        int m10dp = Tools.dpToPx(getActivity(), 10);
        // 40 dp of padding on the sides and 10 dp on the top and bottom.
        gridView.setPadding(m10dp * 4, m10dp, m10dp * 4, m10dp);

        tools = new Tools(getActivity());


        playButton.requestFocus();
        // Pressing down from the play button moves focus into the grid.
        playButton.setDownView(gridView);
        playButton.setIcon(getActivity().getDrawable(R.drawable.exo_controls_play));
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses this.video, which a card click may have replaced after setVideo.
                Intent intent = new Intent(getActivity(), PlayerActivity.class);
                intent.putExtras(video.getBundle());
                startActivity(intent);
            }
        });
    }

    /**
     * The page parameter shadows the field, which is updated only after a successful response.
     */
    void requestSetVideos(final int page, final boolean clean){
        if(!loading){
            loading = true;
            try {
                // The query looks like p=0&c=20&t=n&k=Series+A, because URLEncoder encodes spaces
                // as '+'.
                String url = tools.getServer()+"/videos?p="+page+"&c="+REQUEST_COUNT
                        +"&t=n&k="+URLEncoder.encode(gName, "UTF-8");
                tools.requestApi(url, new Tools.OnApiRequestComplete() {
                    @Override
                    public void run(JSONObject obj, Exception error) {
                        // loading is cleared on every completion, including errors, so after a
                        // failure the same page is requested again on the next trigger.
                        loading = false;
                        if(error == null){
                            try{
                                // A non-zero code leaves the list, page and hasMore unchanged.
                                if(obj.getInt("code") == 0){
                                    JSONArray arr = obj.getJSONArray("result");
                                    VideoFragment.this.page = page;
                                    // The first page replaces the list; later pages are appended.
                                    if(clean)
                                        gVideos.clear();
                                    int t = arr.length();
                                    for(int i = 0;i < t;i++)gVideos.add(new Video(arr.getJSONObject(i)));
                                    // For example, 20 results set hasMore to true, while 7 set it
                                    // to false and stop further paging.
                                    hasMore = arr.length() >= REQUEST_COUNT;
                                    gridView.getAdapter().notifyDataSetChanged();
                                }
                            }catch(JSONException e){
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates only the header and tags; gName and the grid keep the current group. Positions
     * outside the list, including -1, are ignored.
     */
    void onCheckedVideo(int pos){
        if(pos >= 0 && pos < gVideos.size()) {
            Video video = gVideos.get(pos);
            this.video = video;
            coverView.setUrl(video.cover);
            titleView.setText(video.name);
            desView.setText(video.des);
            tags = video.tags.split(",");
        }
    }
}

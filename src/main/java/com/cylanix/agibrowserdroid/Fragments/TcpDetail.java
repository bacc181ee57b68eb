/*
 * Shows one News item as an info line, a title and an HTML body, with a back button and a button
 * that shares the item through a chooser. onCreateView builds the view once. setNews must be
 * called after that, as it fills views found in rootView, and before the share button is pressed,
 * since sharing reads the stored news. onViewCreated hides the detail action bar when the fragment
 * sits in the right pane of a split screen.
 */
package com.cylanix.agibrowserdroid.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylanix.agibrowserdroid.MainActivity;
import com.cylanix.agibrowserdroid.R;
import com.cylanix.agibrowserdroid.navigation.Node;
import com.cylanix.agibrowserdroid.news.Agency;
import com.cylanix.agibrowserdroid.news.Category;
import com.cylanix.agibrowserdroid.news.News;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class TcpDetail extends CityFragment {
    private News news;

    public static TcpDetail newInstance(Node navigationNode, Integer id) {
        TcpDetail fragment = new TcpDetail();
        fragment.navigationNode = navigationNode;
        fragment.id = id;
        fragment.ids = new ArrayList<Integer>();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A kept rootView is returned as it is, so it still shows the news last set.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_tcp_detail, container, false);

        Button btnDetailBack = (Button) rootView.findViewById(R.id.btn_detail_back);
        btnDetailBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).onBackPressed();
            }
        });

        View btnSendmail = rootView.findViewById(R.id.btn_sendmail);
        btnSendmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share text is the title as a paragraph followed by the HTML body, turned
                // into styled text by Html.fromHtml.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/html");
                sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<p>" + news.title + "</p>" + news.content));
                startActivity(Intent.createChooser(sendIntent, "Send Email"));
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RelativeLayout detail_actionbar = (RelativeLayout) rootView.findViewById(R.id.actionbar_detail);
        // The parent container's id decides the bar: in splitscreen_right_frame the detail bar is
        // hidden, and in any other container it shows.
        ViewGroup container = (ViewGroup) view.getParent();
        int container_id = container.getId();
        detail_actionbar.setVisibility(container_id == R.id.splitscreen_right_frame ? View.GONE : View.VISIBLE);
    }

    public void setNews(News news) {
        this.news = news;

        TextView txt_detail_info = (TextView) rootView.findViewById(R.id.txt_detail_info);
        TextView txt_detail_title = (TextView) rootView.findViewById(R.id.txt_detail_title);
        WebView web_detail_text = (WebView) rootView.findViewById(R.id.web_detail_text);
        web_detail_text.setVerticalScrollBarEnabled(false);
        web_detail_text.setHorizontalScrollBarEnabled(false);
        web_detail_text.getSettings().setJavaScriptEnabled(false);
        web_detail_text.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        web_detail_text.setScrollContainer(false);
        // Returning true for ACTION_MOVE swallows drags so the WebView does not scroll on its own;
        // every other action is passed on to it.
        web_detail_text.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd | HH:mm:ss");
        // The info line reads agency name(channel) | date | category, with the agency looked up by
        // news.agency and the category name taken from Category.categories at index news.category.
        String infoText = Agency.agencies.get(news.agency).name + "(" + news.channel + ") | " + sdf.format(news.date) + " | " + Category.categories[news.category];

        txt_detail_info.setText(infoText);
        txt_detail_title.setText(news.title);

        // The prepended CSS lets preformatted text and long words wrap, so the body fits the width
        // with scroll bars turned off.
        String style = "<style>pre{white-space: normal}body{word-wrap: break-word}div{word-wrap: break-word}p{word-wrap: break-word}a{word-wrap: break-word}span{word-wrap: break-word}</style>";
        String content = style + news.content;

        // A null base URL loads the body as data with no page address behind it.
        web_detail_text.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        web_detail_text.requestLayout();
    }
}

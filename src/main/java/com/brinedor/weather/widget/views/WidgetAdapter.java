/*
 * Backs a RecyclerView list of recommended widgets, where each row shows a picture, a title, an
 * optional hot/new label, and either a download button or an already-installed mark. The
 * constructor reads the installed-package list once, setListData supplies the rows and rebinds
 * them all, and bindItemHolder fills one row from its WidgetsBean. Tapping a row's picture or
 * download button logs an event and hands the entry's download URL to AppStateUtil. HeaderHolder's
 * tap opens the main app's market link instead.
 */
package com.brinedor.weather.widget.views;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.api.model.WidgetsBean;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.AppStateUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class WidgetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_HOLDER_ITEM = 1;
    private boolean installedMainApp;
    Context mContext;

    /**
     * Null until setListData runs; getItemCount reports 0 while it is null, so no row is bound
     * before data arrives.
     */
    List<WidgetsBean> listData = null;
    /**
     * Read once in the constructor, so packages installed later don't change a row's installed
     * mark while this adapter lives.
     */
    List<PackageInfo> pinfo = null;

    public WidgetAdapter(Context context, boolean installedMainApp) {
        this.mContext = context;
        pinfo = context.getPackageManager().getInstalledPackages(0);//获取所有安装app列表
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against parent with attachToRoot false gives the row the parent's layout
        // params and leaves attaching to RecyclerView.
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_item, parent, false));
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever builds ItemHolder, so this cast holds whatever viewType is.
        bindItemHolder((ItemHolder) holder, position);
    }

    private void bindItemHolder(ItemHolder holder, int position) {
        final WidgetsBean bean = listData.get(position);

        // A recycled row must not finish the previous item's label load over this one.
        Picasso.with(mContext).cancelRequest(holder.imageLabel);
        // Badge order: a tag-icon URL wins and shows hot or new as its placeholder while loading;
        // otherwise hot, then new, else no badge. With isHot and isNew both true and no icon, the
        // row shows widget_hot.
        if (!TextUtils.isEmpty(bean.getTagIcon())) {
            // Clears a recycled row's old badge so it doesn't show while the new icon loads, which
            // matters when there is no placeholder.
            holder.imageLabel.setImageBitmap(null);
            RequestCreator requestCreator = Picasso.with(mContext).load(bean.getTagIcon());
            if (bean.isHot() || bean.isNew()) {
                requestCreator.placeholder(bean.isHot() ? R.mipmap.widget_hot : R.mipmap.widget_new);
            }
            requestCreator.into(holder.imageLabel);
        } else if (bean.isHot()) {
            holder.imageLabel.setImageResource(R.mipmap.widget_hot);
        } else if (bean.isNew()) {
            holder.imageLabel.setImageResource(R.mipmap.widget_new);
        } else {
            holder.imageLabel.setImageBitmap(null);
        }

        // Placeholder and error use the same default image, so a failed load still shows a
        // picture.
        Picasso.with(mContext).load(bean.getImage()).placeholder(R.mipmap.tanchuang_default).error(R.mipmap.tanchuang_default).into(holder.imageView);
        holder.textView.setText(bean.getTitle());
        // Listeners are set again on every bind and capture this row's bean, so a recycled row
        // opens the entry it now shows.
        holder.download.setOnClickListener(view -> {
            EventLogger.logEvent("点击推荐widget" + bean.getTitle());
            if (bean.getDownloadUrl() != null && bean.getDownloadUrl().startsWith("market://")) {
                AppStateUtil.openDownloadUrl(bean.getDownloadUrl(), mContext);
            } else {
                AppStateUtil.openDownloadUrl(bean.getDownloadUrl(), mContext);
            }
        });
        holder.imageView.setOnClickListener(view -> {
            EventLogger.logEvent("点击推荐widget" + bean.getTitle());
            if (bean.getDownloadUrl() != null && bean.getDownloadUrl().startsWith("market://")) {
                AppStateUtil.openDownloadUrl(bean.getDownloadUrl(), mContext);
            } else {
                AppStateUtil.openDownloadUrl(bean.getDownloadUrl(), mContext);
            }
        });
        // Each row scans the whole package list, so the cost grows with the number of installed
        // apps times the rows bound. A recycled row starts from "not installed".
        holder.download.setVisibility(View.VISIBLE);
        holder.imageViewDown.setVisibility(View.GONE);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                // Package names are matched ignoring case. The loop has no break, but further
                // matches set the same state.
                if (listData.get(position).getPackageX().equalsIgnoreCase(pinfo.get(i).packageName)) {
                    holder.download.setVisibility(View.GONE);
                    holder.imageViewDown.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    /**
     * Takes the caller's list reference and calls size on it, so a null list throws here.
     */
    public void setListData(List<WidgetsBean> list) {
        Log.e("list 个数", "" + list.size());
        this.listData = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return listData == null ? 0 : listData.size();
    }

    public class ItemHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        ImageView imageLabel;

        TextView textView;
        ImageView download;
        ImageView imageViewDown;

        /**
         * Child views are looked up once per holder and reused on each bind.
         */
        public ItemHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.fragment_item_img);
            download = itemView.findViewById(R.id.fragment_item_down);
            textView = itemView.findViewById(R.id.fragment_widget_title);
            imageViewDown = itemView.findViewById(R.id.fragment_item_already_down);
            imageLabel = itemView.findViewById(R.id.fragment_item_label);
        }
    }

    public class HeaderHolder extends RecyclerView.ViewHolder {
        public HeaderHolder(View itemView) {
            super(itemView);
            // Any exception from logging or opening the link is caught and dropped, so a failed
            // tap does nothing.
            itemView.setOnClickListener(view -> {
                try {
                    EventLogger.logEvent("跳到googleplay");
                    AppStateUtil.openMarketLink(itemView.getContext(), AppStateUtil.MAIN_APP_MARKET_LINK);
                } catch (Exception e) {
                }
            });
        }
    }
}

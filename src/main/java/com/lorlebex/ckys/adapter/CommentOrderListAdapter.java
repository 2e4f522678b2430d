/*
 * Shows one rating-and-comment row per ordered goods item and keeps each row's score and text in
 * CommentEntity objects, so the values outlive view recycling. Callers read the text back by
 * position through getCommentContent. getView fills in the goods name, spec, price, count and
 * picture, then ties the RatingBar and EditText to that row's position. A rating change updates
 * the entry and is passed on through OnScoreListener, and each text edit updates the entry's
 * content. Rows are reused through a ViewHolder kept as the view's tag, and the holder also
 * carries the TextWatcher currently attached to the row.
 */
package com.lorlebex.ckys.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lorlebex.ckys.R;
import com.lorlebex.ckys.entity.CommentEntity;
import com.lorlebex.ckys.entity.OrderSheetEntity;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

/**
 * One row per ordered goods item, with a rating bar, comment text and photo slots. Comment text and
 * rating are kept in mCommentList, which matches mGoodsList index by index.
 */
public class CommentOrderListAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private ArrayList<OrderSheetEntity> mGoodsList;
    private ArrayList<CommentEntity> mCommentList;
    private OnPickPhotoListener onPickPhotoListener;
    private OnScoreListener onScoreListener;
    /**
     * Holds the latest rating from any row as text; for example, a rating of 4 becomes "4.0". The
     * field is shared by all rows and reflects only the most recent change.
     */
    private String score;
    private ArrayList<ImageItem> selImageList = new ArrayList<>(); //当前选择的所有图片
    private int maxImgCount = 3;   //允许选择图片最大数

    /**
     * These static objects are shared by every instance. Images are cached on disk but not in
     * memory, decoded as RGB_565 and faded in over 500 ms. R.drawable.none is shown while loading,
     * on failure and for an empty URI.
     */
    private static ImageLoader imageLoader = ImageLoader.getInstance();
    private static DisplayImageOptions options1 = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.none)
            .cacheInMemory(false)
            .showImageOnLoading(R.drawable.none)
            .showImageOnFail(R.drawable.none)
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true)
            .displayer(new FadeInBitmapDisplayer(500)).build();

    public CommentOrderListAdapter(Context context, ArrayList<OrderSheetEntity> mGoodsList) {
        this.context = context;
        this.mGoodsList = mGoodsList;
        // This call must come after mGoodsList is assigned, because the comment list takes its
        // size from the goods list.
        initCommentList();
    }

    public void setOnScoreListener(OnScoreListener onScoreListener) {
        this.onScoreListener = onScoreListener;
    }

    /**
     * Returns the text stored for pos, which the watcher saves with leading and trailing
     * whitespace trimmed.
     */
    public String getCommentContent(int pos) {
        return mCommentList.get(pos).getContent();
    }

    public void setOnPickPhotoListener(OnPickPhotoListener onPickPhotoListener) {
        this.onPickPhotoListener = onPickPhotoListener;
    }

    /**
     * Creates one empty CommentEntity per goods item. The size is taken only once, here, so the
     * pairing by index with mGoodsList holds only while that list keeps its size from
     * construction.
     */
    private void initCommentList() {
        mCommentList = new ArrayList<>();
        for (int i = 0; i < mGoodsList.size(); i++) {
            CommentEntity mComment = new CommentEntity();
            mCommentList.add(mComment);
        }
    }

    @Override
    public int getCount() {
        return mGoodsList.size();
    }

    @Override
    public OrderSheetEntity getItem(int position) {
        return mGoodsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_comment, null);
            new ViewHolder(convertView);
        }

        final ViewHolder holder = (ViewHolder) convertView.getTag();
        OrderSheetEntity item = getItem(position);
        final int pos = position;
        holder.tv_goodsname.setText(item.getName());
        holder.tv_spec.setText(item.getSpec());
        holder.tv_price.setText(item.getPrice());
        holder.tv_num.setText(item.getCount());
        imageLoader.displayImage(item.getPath(), holder.iv_item_logo, options1);

        holder.iv_addphoto3.setOnClickListener(this);
        holder.iv_addphoto2.setOnClickListener(this);
        holder.iv_addphoto1.setOnClickListener(this);

        // This listener is installed before setRating below, so the programmatic rating change
        // also reaches it with fromUser false. It then writes the same value back for pos and may
        // call onScoreListener during binding.
        holder.bar_score.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                score = String.valueOf(rating);
                mCommentList.get(pos).setScore(rating);
                if (onScoreListener != null)
                    onScoreListener.onScore(score, pos);
            }
        });
        // A recycled row shows this position's own rating and text. The watcher of the position it
        // showed before goes first, so neither it nor setText writes into another position.
        holder.bar_score.setRating(mCommentList.get(pos).getScore());
        holder.et_comment.removeTextChangedListener(holder.watcher);
        holder.et_comment.setText(mCommentList.get(pos).getContent());

        // Each bind creates a new watcher that captures this row's pos. It is stored in the holder
        // so that the next bind of this recycled view can remove it before any text is set.
        holder.watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The stored content is trimmed, so when the row is bound again, any leading or
                // trailing spaces the user typed are gone from the field.
                mCommentList.get(pos).setContent(holder.et_comment.getText().toString().trim());
            }
        };
        holder.et_comment.addTextChangedListener(holder.watcher);

        // For the first photo slot, this listener replaces the adapter-wide one set above; the
        // other two slots still call the adapter's onClick.
        holder.iv_addphoto1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onPickPhotoListener != null) {
                    // The picker limit is the number of free slots. With maxImgCount 3 and one
                    // image already selected, it allows 3 - 1 = 2 more.
                    ImagePicker.getInstance().setSelectLimit(maxImgCount - selImageList.size());
                    Intent intent = new Intent(context, ImageGridActivity.class);

                }
            }
        });

        return convertView;
    }

    /**
     * Holds the row's views plus the TextWatcher currently attached to et_comment; the watcher is
     * null until this view's first bind.
     */
    class ViewHolder {
        ImageView iv_item_logo;
        TextView tv_goodsname;
        TextView tv_spec;
        TextView tv_price;
        TextView tv_num;
        RatingBar bar_score;
        EditText et_comment;
        ImageView iv_addphoto1;
        ImageView iv_addphoto2;
        ImageView iv_addphoto3;
        TextWatcher watcher;

        public ViewHolder(View view) {
            iv_item_logo = view.findViewById(R.id.iv_item_logo);
            iv_item_logo.setScaleType(ImageView.ScaleType.FIT_XY);
            tv_goodsname = view.findViewById(R.id.tv_goodsname);
            tv_spec = view.findViewById(R.id.tv_spec);
            tv_price = view.findViewById(R.id.tv_price);
            tv_num = view.findViewById(R.id.tv_num);
            bar_score = view.findViewById(R.id.bar_score);
            et_comment = view.findViewById(R.id.et_comment);
            iv_addphoto1 = view.findViewById(R.id.iv_addphoto1);
            iv_addphoto2 = view.findViewById(R.id.iv_addphoto2);
            iv_addphoto3 = view.findViewById(R.id.iv_addphoto3);

            view.setTag(this);
        }
    }

    public static void setImage() {

    }

    @Override
    public void onClick(View v) {
    }

    /**
     * picked carries an image path and the position of the row it belongs to.
     */
    public interface OnPickPhotoListener {
        void picked(String path, int pos);
    }

    public interface OnScoreListener {
        void onScore(String score, int pos);
    }
}

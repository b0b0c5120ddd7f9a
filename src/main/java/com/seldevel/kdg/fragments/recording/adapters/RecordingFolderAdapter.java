/*
 * Shows recording folders as cards with a title, a pluralized item count and either one cover
 * picture or a grid of thumbnails. A folder with four or more recordings switches to the grid,
 * where each slot loads the picture of the recording with the same index at half size. A smaller
 * folder shows the first recording's picture at full size. Each pending image request is kept on
 * the holder, in a slot or in imageContainer, and is cancelled before the holder is reused.
 */
package com.seldevel.kdg.fragments.recording.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.fragments.recording.BigImageViewHolder;
import com.seldevel.kdg.fragments.recording.FolderCoverListener;
import com.seldevel.kdg.fragments.recording.FolderItemImageListener;
import com.seldevel.kdg.types.Size;
import com.seldevel.sdk.api.kdsp.responses.RecordingResponse;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.utils.ImageManager;

import java.text.NumberFormat;
import java.util.List;

public final class RecordingFolderAdapter extends RecyclerView.Adapter<BigImageViewHolder> {

    /**
     * May be null; getItemCount then reports zero rows.
     */
    public List<RecordingResponse.RecordingEntityContainer.RecordingEntity> folders;
    private Size actionListener;

    /**
     * Read only when a holder is created, so changing it later affects only holders created
     * afterwards.
     */
    public String listType = "my_recordings";

    public RecordingFolderAdapter(Size actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public BigImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_recording_folder_item, parent, false);
        return new BigImageViewHolder(view, actionListener, listType);
    }

    @Override
    public void onBindViewHolder(BigImageViewHolder holder, final int position) {
        // A folder without recordingsInFolder counts as 0. For example, 5 recordings select the
        // grid and 2 select the single cover.
        int recordingNumber = (folders.get(position).getRecordingsInFolder() != null) ?
                folders.get(position).getRecordingsInFolder().getRecordings().size() : 0;
        final RecordingResponse.RecordingEntityContainer.RecordingEntity folder = this.folders.get(position);

        // reset the holder state
        holder.thumbSlots[2].loaded = false;
        holder.thumbSlots[3].loaded = false;
        holder.thumbSlots[0].loaded = false;
        holder.thumbSlots[1].loaded = false;
        holder.bigImage.setImageBitmap(null);
        holder.bigImage.setBackgroundColor(holder.bigImage.getContext().getResources().getColor(R.color.home_item_loading_color));

        // set title
        holder.titleView.setText(folder.getRecordingFolder().getName());

        // get subtitle
        Context context = holder.subTitleView.getContext();
        Resources resources = context.getResources();
        // The quantity picks the plural form, and the number is formatted for the default locale,
        // for example 1234 becomes "1,234" under an English locale.
        String subTitle = resources.getQuantityString(R.plurals.items_in_folder, recordingNumber, NumberFormat.getInstance().format(recordingNumber));
        holder.subTitleView.setText(subTitle);

        // show overlay | image
        // overlay if recording number >= 4
        if (recordingNumber >= 4) {
            holder.imagesContainer.setVisibility(View.VISIBLE);
            holder.bigImage.setVisibility(View.GONE);
            holder.bigImageContainer.setVisibility(View.GONE);

            // This indexes the recording for the current slot and advances with every slot, so
            // slot n shows recording n.
            final int[] iterator = {0};

            for (BigImageViewHolder.Slot recordingSlot : holder.thumbSlots) {
                // The slot's earlier request is cancelled so its result cannot land on this reused
                // holder, whether or not this recording has a picture.
                if (null != recordingSlot.image) {
                    recordingSlot.image.cancelRequest();
                    recordingSlot.image = null;
                    recordingSlot.imageView.setImageResource(0);
                }
                // Every link of the chain to the picture is checked. A slot whose recording has no
                // picture stays cleared.
                if (folder != null && folder.getRecordingsInFolder() != null && folder.getRecordingsInFolder().getRecordings() != null && folder.getRecordingsInFolder().getRecordings().get(iterator[0]) != null && folder.getRecordingsInFolder().getRecordings().get(iterator[0]).getProgramInfo() != null && folder.getRecordingsInFolder().getRecordings().get(iterator[0]).getProgramInfo().getPicture() != null) {
                    // The prefix and the picture path are joined with a "/" between them.
                    String imageUrl = SeldevelSDK.getApiClient().imagePrefix + "/" + folder.getRecordingsInFolder().getRecordings().get(iterator[0]).getProgramInfo().getPicture();

                    // Slots load at half the holder's image size with fractions truncated, for
                    // example 401x300 becomes 200x150.
                    recordingSlot.image = ImageManager.getInstance().loadImage(imageUrl, recordingSlot.imageView, (int) (holder.imageSize.width * 0.5f), (int) (holder.imageSize.height * 0.5f), 0, 1, ImageView.ScaleType.CENTER_CROP,
                            new FolderItemImageListener(holder, recordingSlot));

                }
                // The index moves on even when a slot was skipped, which keeps slot n on recording
                // n.
                iterator[0]++;
            }
        } else {
            // The cover's earlier request is cancelled so its result cannot land on this reused
            // holder.
            if (null != holder.imageContainer) {
                holder.imageContainer.cancelRequest();
                holder.imageContainer = null;
                holder.bigImage.setImageResource(0);
            }
            // The size check is needed because get(0) would throw on an empty list.
            if (folder != null && folder.getRecordingsInFolder() != null && folder.getRecordingsInFolder().getRecordings() != null && folder.getRecordingsInFolder().getRecordings().size() > 0 && folder.getRecordingsInFolder().getRecordings().get(0) != null && folder.getRecordingsInFolder().getRecordings().get(0).getProgramInfo() != null && folder.getRecordingsInFolder().getRecordings().get(0).getProgramInfo().getPicture() != null) {
                String imageUrl = SeldevelSDK.getApiClient().imagePrefix + "/" + folder.getRecordingsInFolder().getRecordings().get(0).getProgramInfo().getPicture();

                holder.imageContainer = ImageManager.getInstance().loadImage(imageUrl, holder.bigImage, holder.imageSize.width, holder.imageSize.height, 0, 1, ImageView.ScaleType.CENTER_CROP,
                        new FolderCoverListener(holder));
            }
            holder.imagesContainer.setVisibility(View.GONE);
            holder.bigImage.setVisibility(View.VISIBLE);
            holder.bigImageContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return folders != null ? folders.size() : 0;
    }

    /**
     * Positions outside the list give null.
     */
    public RecordingResponse.RecordingEntityContainer.RecordingEntity getFolder(int position) {
        if (0 <= position && position < folders.size()) {
            return folders.get(position);
        }
        return null;
    }
}

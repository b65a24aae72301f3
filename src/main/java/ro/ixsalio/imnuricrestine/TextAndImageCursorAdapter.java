/*
 * Cursor adapter that fills list rows with a number and title and, depending on the frag mode,
 * adds favourite, image or delete buttons. newView inflates each row once and keeps its child
 * views in a ViewHolder, and bindView reuses that holder for each cursor row. Each button sends
 * ordered broadcasts, limited to the app package and carrying the row's _id, then gives a short
 * vibration. Only "frag1" and "frag3" read the FAVORIT column and the row id.
 */
package ro.ixsalio.imnuricrestine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import java.util.Objects;

public class TextAndImageCursorAdapter extends SimpleCursorAdapter {
    private static final String TAG = "TextAndImageCA";
    private final Context context;
    private final int layout;
    private final LayoutInflater mLayoutInflater;
    /**
     * imnuri is compared with "imnuri", and frag with "frag1" and "frag3", to choose which buttons
     * a row shows.
     */
    private final String imnuri, frag;

    private Vibrator vibe;
    /**
     * Vibration length in milliseconds.
     */
    private final int vibeDuration = 10;
    static SharedPreferences settings;

    final String SETFAVTAB1 = "ro.ixsalio.imnuricrestine.SETFAVTAB1";
    final String SEARCHTAB1 = "ro.ixsalio.imnuricrestine.SEARCHTAB1";
    final String SEARCHTAB3 = "ro.ixsalio.imnuricrestine.SEARCHTAB3";
    final String DELETEFAVTAB3 = "ro.ixsalio.imnuricrestine.DELETEFAVTAB3";
    final String SHOWPNG = "ro.ixsalio.imnuricrestine.SHOWPNG";
    final String PACKAGE = "ro.ixsalio.imnuricrestine";

    public TextAndImageCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags,
                                     String imnuri, String frag) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.layout = layout;
        this.imnuri = imnuri;
        this.frag = frag;
        this.mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * The holder is attached as the row's tag here, so bindView can fetch the child views without
     * repeated findViewById calls.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = mLayoutInflater.inflate(layout, parent, false);
        ViewHolder holder = new ViewHolder(v);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {


        final int colNrCantare = cursor.getColumnIndex("_id");
        final int colTitlu = cursor.getColumnIndex("TITLU");
        int colFavorit = 0;
        int finalrId = 0;
        // For any other frag value the column and the id stay 0. No branch below reads them then,
        // because each button that uses them needs frag1 or frag3.
        if (frag.equals("frag1") || frag.equals("frag3")) {
            colFavorit = cursor.getColumnIndex("FAVORIT");
            finalrId = cursor.getInt(colNrCantare);
        }

        // The preferences and the vibrator are fetched again on every bind. The click lambdas read
        // the vibe field at the moment of the tap.
        settings = this.context.getSharedPreferences("IPref", Context.MODE_PRIVATE);

        vibe = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);

        // An _id of 12 is shown as "12. ".
        String nrcantare = cursor.getString(colNrCantare) + ". ";
        String titluCantare = cursor.getString(colTitlu);

        // Fill the Views with the Data
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.textView1.setText(nrcantare);
        holder.textView2.setText(titluCantare);

        // The image button appears only in imnuri mode on frag1, and only when the "locked"
        // preference holds "unlocked". A missing value counts as "locked".
        if (imnuri.equals("imnuri") && Objects.equals(settings.getString("locked", "locked"), "unlocked") &&
                frag.equals("frag1")) {
            holder.imageView2.setVisibility(View.VISIBLE);
            holder.imageView2.setImageResource(R.drawable.ic_content_photo);
            // finalrId is assigned more than once, so the lambda needs an effectively final copy.
            // The same applies to finalrId2 and finalrId3.
            int finalrId1 = finalrId;
            holder.imageView2.setOnClickListener(v -> {
                Intent it1 = new Intent(SHOWPNG);
                // The row id is sent under the "cantareId" extra.
                it1.putExtra("cantareId", finalrId1);
                it1.setPackage(PACKAGE);
                this.context.sendOrderedBroadcast(it1, null);
                vibe.vibrate(vibeDuration);
            });
        }

        // Set the ImageButton favorit for tab 1
        if (frag.equals("frag1")) {
            holder.imageView.setVisibility(View.VISIBLE);
            // A stored 1 shows a full star, and any other value shows an empty one.
            int value = cursor.getInt(colFavorit);
            int finalrId2 = finalrId;

            if (value == 1) {
                holder.imageView.setImageResource(R.drawable.ic_content_star_full);
            } else {
                holder.imageView.setImageResource(R.drawable.ic_content_star_empty);
            }

            // A tap sends SETFAVTAB1 with the id, then a SEARCHTAB3 broadcast with no extras.
            holder.imageView.setOnClickListener(v -> {
                Intent it1 = new Intent(SETFAVTAB1);
                it1.putExtra("cantareFav", finalrId2);
                it1.setPackage(PACKAGE);
                this.context.sendOrderedBroadcast(it1, null);
                this.context.sendOrderedBroadcast(new Intent(SEARCHTAB3).setPackage(PACKAGE), null);
                vibe.vibrate(vibeDuration);
            });
        }

        // Set the ImageButton Delete for tab 3
        if (frag.equals("frag3")) {
            holder.imageView3.setVisibility(View.VISIBLE);
            holder.imageView3.setImageResource(R.drawable.ic_content_delete);
            int finalrId3 = finalrId;
            // A tap sends DELETEFAVTAB3 with the id under "cantareFav", then a SEARCHTAB1
            // broadcast with no extras.
            holder.imageView3.setOnClickListener(v -> {
                Intent it1 = new Intent(DELETEFAVTAB3);
                it1.putExtra("cantareFav", finalrId3);
                it1.setPackage(PACKAGE);
                this.context.sendOrderedBroadcast(it1, null);
                this.context.sendOrderedBroadcast(new Intent(SEARCHTAB1).setPackage(PACKAGE), null);
                vibe.vibrate(vibeDuration);
            });
        }
    }

    /**
     * Holds the five child views of a row. All of them are looked up once, in newView.
     */
    private static class ViewHolder {
        final TextView textView1;
        final TextView textView2;
        final ImageView imageView, imageView2, imageView3;
        ViewHolder(View root) {
            textView1 = root.findViewById(R.id.nrcantare);
            textView2 = root.findViewById(R.id.titlucantare);
            imageView = root.findViewById(R.id.favorit);
            imageView2 = root.findViewById(R.id.png);
            imageView3 = root.findViewById(R.id.delete);
        }
    }
}

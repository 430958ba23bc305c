/*
 * Lets the user edit one CustomizeMode received as an intent extra and writes it back through
 * CustomizeModeDB. The effect colours live in effectList as "r,g,b,w" strings: they are split from
 * the '&'-joined effect field on create and joined again on save. mPosition marks the colour that
 * delete and the change picker act on. Colour edits go out through chooseColor to
 * ChooseColorActivity and come back in onActivityResult, keyed by request code; mode and direction
 * come from a ModePopupWindow. showMode and showEffects redraw after each change, and effect
 * redraws wait until the adapter exists after the first layout.
 */
package com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorsator.gemstoneLishts_WiFi.BaseActivity;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.adapter.EffectAdapter;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.adapter.ModeAdapter;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.bean.CustomizeMode;
import com.lorsator.gemstoneLishts_WiFi.db.CustomizeModeDB;
import com.lorsator.gemstoneLishts_WiFi.popupWindow.ModePopupWindow;
import com.lorsator.gemstoneLishts_WiFi.util.ToastUtil;
import com.lorsator.gemstoneLishts_WiFi.widget.CircleView;
import com.lorsator.gemstoneLishts_WiFi.widget.RecyclerViewItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits one custom-mode slot, given as extra "mode" (request 2 from CustomizeModeActivity): name,
 * background colour, mode, direction and up to 10 effect colours "r,g,b,w". Save writes the slot
 * with CustomizeModeDB.update and returns RESULT_OK; back leaves the slot unchanged. The caller
 * re-reads the table either way.
 */
public class ModeEditActivity extends BaseActivity {

    /**
     * Checked both before the picker opens for a new colour and again when its result arrives, so
     * effectList never grows past this count.
     */
    private static final int MAX_EFFECTS = 10;
    // Request codes for ChooseColorActivity: 1 background (type 1), 2 add and 3 change an effect
    // colour (type 2).
    private static final int BACKGROUND = 1, ADD_EFFECT = 2, CHANGE_EFFECT = 3;

    // The same image tables as the select-mode and timing screens: the index is the value stored.
    private int[] modes = {R.mipmap.other_m0, R.mipmap.other_m1, R.mipmap.other_m9,
            R.mipmap.other_m6, R.mipmap.other_m4, R.mipmap.other_m3,
            R.mipmap.other_m5, R.mipmap.other_m7, R.mipmap.other_m11,
            R.mipmap.other_m12, R.mipmap.other_m13};
    private int[] directions = {R.mipmap.f1, R.mipmap.f2, R.mipmap.f3,
            R.mipmap.f4, R.mipmap.f5};

    /**
     * The slot being edited. Background, mode and direction edits change this object in memory,
     * and only Save writes it to the database.
     */
    private CustomizeMode mMode;
    /**
     * Effect colours in display order, one "r,g,b[,w]" string each. The same list object is handed
     * to the adapter, and on save it is copied into mMode.
     */
    private List<String> effectList = new ArrayList<String>();
    /** The marked effect colour, or -1. */
    private int mPosition = -1;
    private EditText nameEditText;
    private CircleView circleView;
    private ImageView modeImageView;
    private ImageView dirImageView;
    private RecyclerView effRecyclerView;
    private EffectAdapter mAdapter;
    private ModePopupWindow popupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_edit);
        // Extra "mode" has to be present, because every later step reads mMode without a null
        // check.
        mMode = (CustomizeMode) getIntent().getSerializableExtra("mode");

        nameEditText = findViewById(R.id.name_editText);
        // The placeholder name "Undefined" leaves the box empty, so saving it unchanged stores
        // "unnamed".
        if (!"Undefined".equals(mMode.getName())) {
            nameEditText.setText(mMode.getName());
        }
        // An empty slot starts with the one white colour that CustomizeModeActivity sends for it.
        if (mMode.getEffect() == null || "Undefined".equals(mMode.getEffect())) {
            effectList.add("255,255,255,255");
        } else {
            // split drops the trailing empty piece left by the '&' that save writes after each
            // colour, and the length test skips empty pieces from doubled separators. For example,
            // "255,0,0,0&0,0,255,0&" gives two entries.
            for (String effect : mMode.getEffect().split("&")) {
                if (effect.length() != 0) {
                    effectList.add(effect);
                }
            }
        }

        circleView = findViewById(R.id.circle_view);
        circleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts from mMode's four channels; its answer lands in the BACKGROUND
                // branch of onActivityResult.
                chooseColor(BACKGROUND, new int[]{mMode.getRed(), mMode.getGreen(), mMode.getBlue(), mMode.getWhite()});
            }
        });
        modeImageView = findViewById(R.id.mode_imageview);
        modeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(true, v);
            }
        });
        dirImageView = findViewById(R.id.direction_imageview);
        dirImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(false, v);
            }
        });
        showMode();

        effRecyclerView = findViewById(R.id.effect_recyclerView);
        effRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Tapping a colour marks it and opens the picker to change it.
        effRecyclerView.addOnItemTouchListener(new RecyclerViewItemClickListener(this, new RecyclerViewItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The mark is set before the picker opens, so the result is written back to this
                // entry. A cancelled pick leaves the entry marked for delete.
                mPosition = position;
                showEffects();
                chooseColor(CHANGE_EFFECT, parse(effectList.get(position)));
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
        // The adapter splits the RecyclerView's width between the colours, so it is made after the
        // first layout.
        effRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so that the adapter is built only for the first layout pass.
                effRecyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Width and height are read here because they are still zero before layout.
                mAdapter = new EffectAdapter(ModeEditActivity.this, effectList, effRecyclerView.getWidth(), effRecyclerView.getHeight(), false);
                showEffects();
                effRecyclerView.setAdapter(mAdapter);
            }
        });

        findViewById(R.id.add_imageview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (effectList.size() >= MAX_EFFECTS) {
                    ToastUtil.showShortToast(ModeEditActivity.this, "Up to " + MAX_EFFECTS + " colors");
                } else {
                    // A new colour starts the picker at white with white channel 0; the result is
                    // appended in the ADD_EFFECT branch.
                    chooseColor(ADD_EFFECT, new int[]{255, 255, 255, 0});
                }
            }
        });
        // Removes the marked colour; the last one stays, so the slot always has an effect.
        findViewById(R.id.delete_imageview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens with no mark (-1), with an index outside the list, or with one
                // entry left. After a removal the mark is cleared, because the old index would now
                // point at the next colour.
                if (mPosition >= 0 && mPosition < effectList.size() && effectList.size() > 1) {
                    effectList.remove(mPosition);
                    mPosition = -1;
                    showEffects();
                }
            }
        });
        findViewById(R.id.back_imageview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without setResult, so the caller gets RESULT_CANCELED and the in-memory
                // edits to mMode are dropped.
                finish();
            }
        });
        findViewById(R.id.save_imageview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEditText.getText().toString().trim();
                mMode.setName(name.length() == 0 ? "unnamed" : name);
                // Writes '&' after each colour, the form that onCreate splits back: two colours
                // give "a&b&".
                StringBuilder effect = new StringBuilder();
                for (String s : effectList) {
                    effect.append(s).append("&");
                }
                mMode.setEffect(effect.toString());
                // CustomizeModeDB.update receives the whole edited mMode; RESULT_OK then tells the
                // caller that a save happened.
                new CustomizeModeDB(ModeEditActivity.this).update(mMode);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Redraws the background circle and the mode and direction images from mMode. Mode and
     * direction are used directly as indexes, so mode 2 shows other_m9.
     */
    private void showMode() {
        int w = mMode.getWhite();
        // An RGB of 0 is shown as a grey from the white channel, as the other previews do.
        if (mMode.getRed() == 0 && mMode.getGreen() == 0 && mMode.getBlue() == 0) {
            // For example, red, green and blue 0 with white 128 draw Color.rgb(128, 128, 128).
            circleView.setColor(Color.rgb(w, w, w));
        } else {
            circleView.setColor(Color.rgb(mMode.getRed(), mMode.getGreen(), mMode.getBlue()));
        }
        modeImageView.setImageResource(modes[mMode.getMode()]);
        dirImageView.setImageResource(directions[mMode.getDirection()]);
    }

    /**
     * Does nothing until the first layout has created mAdapter. The layout listener then calls it,
     * so changes made earlier still show.
     */
    private void showEffects() {
        if (mAdapter != null) {
            mAdapter.setList(effectList, mPosition, false);
        }
    }

    /**
     * Drop-down list of the mode images (mode true) or the direction images under the tapped view.
     */
    private void showPopup(final boolean mode, View anchor) {
        // The clicked list index is also the index into modes or directions, so it is stored as
        // the value. popupWindow is kept in a field because the click listener dismisses it, and
        // each call replaces it with a new window.
        popupWindow = new ModePopupWindow(this, new ModeAdapter(this, mode ? modes : directions),
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (mode) {
                            mMode.setMode(position);
                        } else {
                            mMode.setDirection(position);
                        }
                        showMode();
                        popupWindow.dismiss();
                    }
                });
        popupWindow.showAsDropDown(anchor);
    }

    /**
     * ChooseColorActivity types 1 and 2 take and return "red", "green", "blue", "white".
     */
    private void chooseColor(int requestCode, int[] rgbw) {
        Intent intent = new Intent(this, ChooseColorActivity.class);
        // Both effect requests open type 2; only the request code tells ADD_EFFECT from
        // CHANGE_EFFECT when the result returns.
        intent.putExtra("type", requestCode == BACKGROUND ? 1 : 2);
        intent.putExtra("red", rgbw[0]);
        intent.putExtra("green", rgbw[1]);
        intent.putExtra("blue", rgbw[2]);
        intent.putExtra("white", rgbw[3]);
        startActivityForResult(intent, requestCode);
    }

    /** "r,g,b[,w]" to {r, g, b, w}. */
    private int[] parse(String effect) {
        // Missing fields stay 0, so "10,20,30" gives {10, 20, 30, 0}; fields past the fourth are
        // ignored.
        String[] s = effect.split(",");
        int[] rgbw = new int[4];
        for (int i = 0; i < 4 && i < s.length; i++) {
            rgbw[i] = Integer.valueOf(s[i].trim());
        }
        return rgbw;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or an empty result changes nothing; extras missing from a result read
        // as 0 below.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        int r = data.getIntExtra("red", 0);
        int g = data.getIntExtra("green", 0);
        int b = data.getIntExtra("blue", 0);
        int w = data.getIntExtra("white", 0);
        if (requestCode == BACKGROUND) {
            mMode.setRed(r);
            mMode.setGreen(g);
            mMode.setBlue(b);
            mMode.setWhite(w);
            showMode();
        } else if (requestCode == ADD_EFFECT && effectList.size() < MAX_EFFECTS) {
            // The cap is checked again here. The new colour becomes the marked one, so delete acts
            // on it next.
            effectList.add(r + "," + g + "," + b + "," + w);
            mPosition = effectList.size() - 1;
            showEffects();
        } else if (requestCode == CHANGE_EFFECT && mPosition >= 0 && mPosition < effectList.size()) {
            // Replaces the entry marked when it was tapped; the range test skips the result if the
            // mark is no longer a valid index.
            effectList.set(mPosition, r + "," + g + "," + b + "," + w);
            showEffects();
        }
    }
}

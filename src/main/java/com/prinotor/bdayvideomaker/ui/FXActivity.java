/*
 * Edits one photo before it is saved as a JPEG. The image named by the launch intent is decoded
 * once and shown in a preview. Every slider change or light pick reruns applyEffects, which
 * rebuilds the preview from that decoded bitmap through blur, contrast, brightness, saturation,
 * tint, hue and light overlay in that order, running a stage only when its flag is set. Preset
 * effects from the horizontal list call ImageEffects on the preview view directly instead.
 * Stickers and typed text, turned into trimmed bitmaps, become StickerView children of the stage
 * layout, with activeSticker marking the one in edit mode. Done writes the stage's drawing cache
 * to AppStorage.imageDir and returns result code 2 with index, isSave and path, while Cancel and a
 * confirmed Back return code 2 with isSave false.
 */
package com.prinotor.bdayvideomaker.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.AppStorage;
import com.BaseActivity;
import com.BitmapEffects;
import com.BitmapHolder;
import com.EffectListAdapter;
import com.FontStyleAdapter;
import com.ImageEffects;
import com.StickerAdapter;
import com.StickerView;
import com.prinotor.bdayvideomaker.R;
import com.prinotor.bdayvideomaker.Views.HorizontalListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Random;

public class FXActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Side length in pixels of each swatch cell in the text dialog's colour grid, used as both the
     * width and the height of the cell's layout params.
     */
    static int thumbSize = 80;
    /**
     * Light overlay drawables, 20 in all. Each item in the light strip is tagged with its position
     * here, and applyEffects decodes lightIcons[lightIndex] and draws it over the photo, so this
     * order is the order the user sees.
     */
    public static final int[] lightIcons = {
        R.drawable.light_1,  R.drawable.light_2,  R.drawable.light_3,  R.drawable.light_4,
        R.drawable.light_5,  R.drawable.light_6,  R.drawable.light_7,  R.drawable.light_8,
        R.drawable.light_9,  R.drawable.light_10, R.drawable.light_11, R.drawable.light_12,
        R.drawable.light_13, R.drawable.light_14, R.drawable.light_15, R.drawable.light_16,
        R.drawable.light_17, R.drawable.light_18, R.drawable.light_19, R.drawable.light_20
    };
    /**
     * Static results of the last captureView call. Each call replaces both, so a caller must use
     * the returned bitmap before capturing again.
     */
    public static Bitmap viewBitmap;
    public static Canvas canvas;
    /**
     * Half the contrast slider's progress. applyEffects multiplies each channel by contrast + 1,
     * so 0 leaves the image unchanged.
     */
    float contrast = 0.0F;
    /**
     * Used only to decode the light overlay resource in applyEffects.
     */
    BitmapFactory.Options decodeOptions;
    ImageView colorButton;
    GridView fontGrid;
    ImageView fontStyleButton;
    String imagePath;
    /**
     * Image and text stickers on the stage, in the order they were added. Remove callbacks drop an
     * entry, and bring-to-front callbacks move it to the end.
     */
    ArrayList<View> stickerViews;
    /**
     * Raw blur slider progress. applyEffects clamps it into the 0.1 to 25 range before handing it
     * to the blur script.
     */
    float blurRadius = 0.0F;
    Bitmap tempBitmap;
    Dialog textDialog;
    InputMethodManager inputManager;
    /**
     * Brightness slider progress, added to the red, green and blue channels, each on a 0 to 255
     * scale.
     */
    int brightness = 0;
    private ArrayList<Bitmap> bitmapList = null;
    /**
     * Each effect flag turns on at the first move of its slider, and nothing in this class turns
     * it off again. Once used, that stage stays in every later pipeline run at whatever value its
     * slider last had.
     */
    boolean blurEnabled = false;
    boolean brightnessEnabled = false;
    boolean contrastEnabled = false;
    boolean saturationEnabled = false;
    boolean hueEnabled = false;
    /**
     * Reported to the caller as isSave. It is true only after Done wrote the JPEG successfully.
     */
    boolean saved;

    /**
     * onCreate points this field, imageBitmap, originalBitmap, workingBitmap and tempBitmap at the
     * same decoded bitmap. Each applyEffects run therefore starts from this same bitmap rather
     * than from the previous preview result.
     */
    Bitmap snapshotBitmap;
    Bitmap imageBitmap;
    Bitmap originalBitmap;
    GridView colorGrid;
    boolean tintEnabled = false;
    float saturation = 0.0F;
    float hue = 0.0F;
    private StickerAdapter stickerAdapter;
    SeekBar blurSeekBar;
    SeekBar brightnessSeekBar;
    EditText inputText;
    SeekBar contrastSeekBar;
    SeekBar saturationSeekBar;
    SeekBar tintSeekBar;
    SeekBar hueSeekBar;
    ImageView previewView;
    LinearLayout lightLayout;
    LinearLayout fontLayout;
    LinearLayout colorLayout;
    ImageView gravityButton;
    ImageView keyboardButton;
    ImageView doneButton;
    FrameLayout canvasLayout;
    BitmapEffects effectsHelper;
    /**
     * Used as the pipeline's source only when hasWorkingCopy is true. Nothing in this class sets
     * that flag, so applyEffects reads imageBitmap.
     */
    Bitmap workingBitmap = null;
    boolean hasWorkingCopy = false;
    private HorizontalListView effectList;
    /**
     * String from the launch intent, handed back unchanged in the Done result.
     */
    String index;
    /**
     * Tint slider progress, passed as is to BitmapEffects.tint. applyEffects reads it only after
     * tintEnabled is set, and the same slider callback that sets the flag also overwrites this
     * value.
     */
    int tintColor = 55;
    /**
     * The sticker currently in edit mode, or null before the first sticker is added.
     * setActiveSticker and the onSelect callbacks keep at most one sticker in edit mode at a time.
     */
    StickerView activeSticker;
    /**
     * Drawable ids offered in the sticker dialog. The grid position a user taps indexes this list,
     * so the add order in onCreate is the display order.
     */
    ArrayList<Integer> stickerIds = new ArrayList<>();
    /**
     * Step in the text alignment cycle. A tap on the gravity button moves 0 to 1 (right), 1 to 2
     * (left) and 2 back to 0 (centre).
     */
    int textGravityState = 0;
    /**
     * Asset file names for the font grid, 14 in all. A tapped position indexes this array and
     * Typeface.createFromAsset loads that file, so each name must exist under assets.
     */
    String[] fontNames = {"font1.ttf", "font2.ttf", "font3.ttf", "font4.ttf", "font5.ttf", "font6.ttf", "font7.ttf", "font8.ttf", "font9.ttf", "font11.ttf", "font12.ttf", "font13.ttf", "font49.ttf", "font50.ttf"};
    /**
     * Opaque white, the text colour used until one is picked.
     */
    int textColor = Color.WHITE;
    /**
     * Font last picked in the text dialog, or null if none has been picked. Done applies it to the
     * text that becomes a sticker.
     */
    Typeface fontTypeface;
    /**
     * Tool button currently highlighted. Null means no tool has been pressed yet, and then
     * fx_effects2, selected in onCreate, is the button to unhighlight.
     */
    View selectedTool = null;

    /**
     * The photo is decoded before the stage sizing, the light strip and the pipeline, because all
     * three read its size or pixels. BitmapFactory.decodeFile returns null when imagePath cannot
     * be decoded, so the launch intent must name a readable image file. The listeners registered
     * here stay idle until the user touches a control.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fx);
        stickerViews = new ArrayList<>();
        previewView = findViewById(R.id.img_fx_applied);

        // imagePath is the file to edit, and index is only echoed back in the Done result.
        Intent launchIntent = getIntent();
        imagePath = launchIntent.getStringExtra("imagePath");
        index = launchIntent.getStringExtra("index");

        originalBitmap = BitmapFactory.decodeFile(imagePath);
        imageBitmap = originalBitmap;
        previewView.setImageBitmap(imageBitmap);
        // These options are used only for the light overlays, which applyEffects decodes again on
        // every run that has a light selected.
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPurgeable = true;
        snapshotBitmap = imageBitmap;
        workingBitmap = imageBitmap;
        tempBitmap = imageBitmap;
        effectsHelper = new BitmapEffects();
        lightLayout = findViewById(R.id.ll_fx_light);
        findViewById(R.id.fx_blur).setOnClickListener(this);
        findViewById(R.id.fx_saturation).setOnClickListener(this);
        findViewById(R.id.fx_tint).setOnClickListener(this);
        findViewById(R.id.fx_contrast).setOnClickListener(this);
        findViewById(R.id.fx_effects2).setOnClickListener(this);
        findViewById(R.id.fx_light).setOnClickListener(this);
        findViewById(R.id.fx_brightness).setOnClickListener(this);
        findViewById(R.id.fx_sticker).setOnClickListener(this);
        findViewById(R.id.fx_text).setOnClickListener(this);
        // The screen starts with the preset strip's button highlighted. onClick falls back to this
        // button as the one to unhighlight while selectedTool is still null.
        findViewById(R.id.fx_effects2).setSelected(true);
        findViewById(R.id.btn_fx_cancel).setOnClickListener(this);
        findViewById(R.id.btn_fx_done).setOnClickListener(this);
        canvasLayout = findViewById(R.id.rl_main);
        // The stage is the photo as fitCenter shows it, centred in the room between the buttons
        // and the tools, so that Done saves the photo and nothing around it.
        final View stageRoom = (View) canvasLayout.getParent();
        stageRoom.post(new Runnable() {
            public void run() {
                // post defers this until the parent has been laid out and has a size. Example: a
                // 1080 by 1500 room and a 2000 by 1500 photo give min(0.54, 1.0) = 0.54, so the
                // stage becomes 1080 by 810. The same photo in a 1080 by 600 room gives min(0.54,
                // 0.4) = 0.4 and an 800 by 600 stage.
                float scale = Math.min((float) stageRoom.getWidth() / originalBitmap.getWidth(),
                                       (float) stageRoom.getHeight() / originalBitmap.getHeight());
                canvasLayout.getLayoutParams().width = Math.round(originalBitmap.getWidth() * scale);
                canvasLayout.getLayoutParams().height = Math.round(originalBitmap.getHeight() * scale);
                canvasLayout.requestLayout();
            }
        });
        effectList = findViewById(R.id.hlist_effect);
        // One icon per preset, 19 in all. The list's length decides which positions can be tapped,
        // and positions 0 to 18 map to applyEffect1 to applyEffect19 below.
        ArrayList<Integer> effectIcons = new ArrayList<>();
        effectIcons.add(Integer.valueOf(R.drawable.flower));
        effectIcons.add(Integer.valueOf(R.drawable.flower));
        effectIcons.add(Integer.valueOf(R.drawable.flower));
        effectIcons.add(Integer.valueOf(R.drawable.flower));
        effectIcons.add(Integer.valueOf(R.drawable.flower));
        effectIcons.add(Integer.valueOf(R.drawable.flower));
        effectIcons.add(Integer.valueOf(R.drawable.flower));
        effectIcons.add(Integer.valueOf(R.drawable.flower));
        effectIcons.add(Integer.valueOf(R.drawable.flower));
        effectIcons.add(Integer.valueOf(R.drawable.flower));
        effectIcons.add(Integer.valueOf(R.drawable.flower));
        effectIcons.add(Integer.valueOf(R.drawable.flower));
        effectIcons.add(Integer.valueOf(R.drawable.flower));
        effectIcons.add(Integer.valueOf(R.drawable.flower));
        effectIcons.add(Integer.valueOf(R.drawable.flower));
        effectIcons.add(Integer.valueOf(R.drawable.flower));
        effectIcons.add(Integer.valueOf(R.drawable.flower));
        effectIcons.add(Integer.valueOf(R.drawable.flower));
        effectIcons.add(Integer.valueOf(R.drawable.flower));
        effectList.setAdapter(new EffectListAdapter(this, effectIcons));
        effectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Each preset acts on previewView through ImageEffects, outside applyEffects. A later
            // applyEffects run sets a new bitmap on the same view.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    ImageEffects.applyEffect1(previewView);
                }

                if (position == 1) {
                    ImageEffects.applyEffect2(previewView);
                }

                if (position == 2) {
                    ImageEffects.applyEffect3(previewView);
                }

                if (position == 3) {
                    ImageEffects.applyEffect4(previewView);
                }

                if (position == 4) {
                    ImageEffects.applyEffect5(previewView);
                }

                if (position == 5) {
                    ImageEffects.applyEffect6(previewView);
                }

                if (position == 6) {
                    ImageEffects.applyEffect7(previewView);
                }

                if (position == 7) {
                    ImageEffects.applyEffect8(previewView);
                }

                if (position == 8) {
                    ImageEffects.applyEffect9(previewView);
                }

                if (position == 9) {
                    ImageEffects.applyEffect10(previewView);
                }

                if (position == 10) {
                    ImageEffects.applyEffect11(previewView);
                }

                if (position == 11) {
                    ImageEffects.applyEffect12(previewView);
                }

                if (position == 12) {
                    ImageEffects.applyEffect13(previewView);
                }

                if (position == 13) {
                    ImageEffects.applyEffect14(previewView);
                }

                if (position == 14) {
                    ImageEffects.applyEffect15(previewView);
                }

                if (position == 15) {
                    ImageEffects.applyEffect16(previewView);
                }

                if (position == 16) {
                    ImageEffects.applyEffect17(previewView);
                }

                if (position == 17) {
                    ImageEffects.applyEffect18(previewView);
                }

                if (position == 18) {
                    ImageEffects.applyEffect19(previewView);
                }

            }
        });
        // Needs lightLayout and originalBitmap, both set above, because each light item shows the
        // photo as its thumbnail.
        populateLightList();
        // s29 and s30 are added right after s11, so they appear at that spot in the sticker grid.
        stickerIds.add(Integer.valueOf(R.drawable.s1));
        stickerIds.add(Integer.valueOf(R.drawable.s2));
        stickerIds.add(Integer.valueOf(R.drawable.s3));
        stickerIds.add(Integer.valueOf(R.drawable.s4));
        stickerIds.add(Integer.valueOf(R.drawable.s5));
        stickerIds.add(Integer.valueOf(R.drawable.s6));
        stickerIds.add(Integer.valueOf(R.drawable.s7));
        stickerIds.add(Integer.valueOf(R.drawable.s8));
        stickerIds.add(Integer.valueOf(R.drawable.s9));
        stickerIds.add(Integer.valueOf(R.drawable.s10));
        stickerIds.add(Integer.valueOf(R.drawable.s11));
        stickerIds.add(Integer.valueOf(R.drawable.s29));
        stickerIds.add(Integer.valueOf(R.drawable.s30));
        stickerIds.add(Integer.valueOf(R.drawable.s12));
        stickerIds.add(Integer.valueOf(R.drawable.s13));
        stickerIds.add(Integer.valueOf(R.drawable.s14));
        stickerIds.add(Integer.valueOf(R.drawable.s15));
        stickerIds.add(Integer.valueOf(R.drawable.s16));
        stickerIds.add(Integer.valueOf(R.drawable.s17));
        stickerIds.add(Integer.valueOf(R.drawable.s18));
        stickerIds.add(Integer.valueOf(R.drawable.s19));
        stickerIds.add(Integer.valueOf(R.drawable.s20));
        stickerIds.add(Integer.valueOf(R.drawable.s21));
        stickerIds.add(Integer.valueOf(R.drawable.s22));
        stickerIds.add(Integer.valueOf(R.drawable.s23));
        stickerIds.add(Integer.valueOf(R.drawable.s24));
        stickerIds.add(Integer.valueOf(R.drawable.s25));
        stickerIds.add(Integer.valueOf(R.drawable.s26));
        stickerIds.add(Integer.valueOf(R.drawable.s27));
        stickerIds.add(Integer.valueOf(R.drawable.s28));
        blurSeekBar = findViewById(R.id.seekbar_blur);
        brightnessSeekBar = findViewById(R.id.seekbar_brightness);
        contrastSeekBar = findViewById(R.id.seekbar_contrast);
        saturationSeekBar = findViewById(R.id.seekbar_saturation);
        tintSeekBar = findViewById(R.id.seekbar_tint);
        hueSeekBar = findViewById(R.id.seekbar_hue);
        // Every progress change, including each step while dragging, reruns the whole pipeline
        // from the source bitmap, so the preview follows the thumb.
        blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                blurEnabled = true;
                // Progress 0 still enables blur, and applyEffects then raises the radius to 0.1.
                blurRadius = (float) seekBar.getProgress();
                applyEffects();
            }
        });
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is added as is. For example, 40 turns a channel value of 200 into 240
                // and turns 230 into 255 after clamping.
                brightness = progress;
                brightnessEnabled = true;
                applyEffects();
            }
        });
        contrastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 2 gives contrast 1.0 and a scale of 2.0, while progress 0 gives a scale
                // of 1.0, which leaves the image as it is.
                contrast = progress / 2.0F;
                contrastEnabled = true;
                applyEffects();
            }
        });
        saturationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 4 gives saturation 1.0, the unchanged image. Progress 0 gives grey, and
                // 8 gives twice the saturation.
                saturation = progress / 4.0F;
                saturationEnabled = true;
                applyEffects();
            }
        });
        tintSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Tint is applied only when the thumb is released, so dragging records the value
            // without rebuilding the preview at each step.
            public void onStopTrackingTouch(SeekBar seekBar) {
                applyEffects();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only stores the value; the rebuild happens in onStopTrackingTouch above.
                tintColor = progress;
                tintEnabled = true;
            }
        });
        hueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The value is in degrees, and applyEffects treats anything above 180 as 180.
                hue = (float) progress;
                hueEnabled = true;
                applyEffects();
            }
        });
    }

    /**
     * Converts a hue in degrees plus a saturation and value between 0 and 1 into a fully opaque
     * ARGB colour.
     */
    private static int hsvToColor(float h, float s, float v) {
        float[] hsv = new float[]{h, s, v};
        return Color.HSVToColor(255, hsv);
    }

    /**
     * Crops a bitmap to the smallest rectangle holding every pixel whose alpha is above zero, by
     * scanning every pixel and widening left, right, top and bottom. The bounds start inverted,
     * with left at width and right at -1, so a bitmap with no visible pixel keeps right below left
     * and the method returns null. Example: in a 100 by 40 bitmap whose visible pixels span x 10
     * to 89 and y 5 to 34, it returns an 80 by 30 bitmap cut from (10, 5). The scan calls getPixel
     * once per pixel, so its cost grows with width times height.
     */
    static Bitmap trimTransparent(Bitmap source) {
        int left = source.getWidth();
        int right = -1;
        int top = source.getHeight();
        int bottom = -1;

        for (int y = 0; y < source.getHeight(); ++y) {
            for (int x = 0; x < source.getWidth(); ++x) {
                // Alpha is the top byte of the ARGB int, and the mask drops the sign bits that the
                // arithmetic shift brings in.
                int alpha = (source.getPixel(x, y) >> 24) & 255;
                if (alpha > 0) {
                    if (x < left) {
                        left = x;
                    }

                    if (x > right) {
                        right = x;
                    }

                    if (y < top) {
                        top = y;
                    }

                    if (y > bottom) {
                        bottom = y;
                    }
                }
            }
        }

        // The bounds are inclusive, hence the +1: columns 10 to 89 give 80 pixels.
        if (right >= left && bottom >= top) {
            return Bitmap.createBitmap(source, left, top, right - left + 1, bottom - top + 1);
        } else {
            return null;
        }
    }

    /**
     * Draws a view into a new ARGB_8888 bitmap of the view's size, returns it, and also keeps it
     * in viewBitmap and canvas. A view not yet measured, such as one never attached to a window,
     * is first measured and laid out at the origin so it has a size to draw at. A measured view
     * keeps its current bounds. Bitmap.createBitmap throws if the width or height comes out as
     * zero.
     */
    public static Bitmap captureView(View view) {
        if (view.getMeasuredHeight() <= 0) {
            view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            viewBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(viewBitmap);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        } else {
            viewBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(viewBitmap);
            view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        }

        view.draw(canvas);
        return viewBitmap;
    }

    /**
     * Builds the text colour swatches. It adds 19 hues from 0 to 360 in steps of 20 at full
     * colour, then the same hues at saturation 0.25, 0.5 and 0.75, then at value 0.5 and 0.75,
     * then 11 greys. That gives 19 + 57 + 38 + 11 = 125 entries. Hues 0 and 360 give the same red,
     * so red appears twice in each hue pass.
     */
    private static ArrayList buildColorPalette() {
        ArrayList colors = new ArrayList();
        int stride;
        float s;

        for (stride = 0; stride <= 360; stride += 20) {
            colors.add(Integer.valueOf(hsvToColor((float) stride, 1.0F, 1.0F)));
        }

        for (stride = 0; stride <= 360; stride += 20) {
            s = (float) stride;
            colors.add(Integer.valueOf(hsvToColor(s, 0.25F, 1.0F)));
            colors.add(Integer.valueOf(hsvToColor(s, 0.5F, 1.0F)));
            colors.add(Integer.valueOf(hsvToColor(s, 0.75F, 1.0F)));
        }

        for (stride = 0; stride <= 360; stride += 20) {
            s = (float) stride;
            colors.add(Integer.valueOf(hsvToColor(s, 1.0F, 0.5F)));
            colors.add(Integer.valueOf(hsvToColor(s, 1.0F, 0.75F)));
        }

        // stride / 10.0F runs 0.0, 0.1, up to 1.0, so with zero saturation the greys go from black
        // to white.
        for (stride = 0; stride <= 10; stride++) {
            colors.add(Integer.valueOf(hsvToColor(0.0F, 0.0F, stride / 10.0F)));
        }

        return colors;
    }

    /**
     * Switches the old sticker out of edit mode before switching the new one in, so at most one is
     * in edit mode.
     */
    private void setActiveSticker(StickerView sticker) {
        if (activeSticker != null) {
            activeSticker.setInEdit(false);
        }

        activeSticker = sticker;
        sticker.setInEdit(true);
    }

    /**
     * Fills the light strip with one item per entry in lightIcons, each showing the photo as a
     * thumbnail under its overlay icon. Clearing first lets the method run again without
     * duplicating items.
     */
    private void populateLightList() {
        lightLayout.removeAllViewsInLayout();

        for (int i = 0; i < lightIcons.length; ++i) {
            View lightItem = getLayoutInflater().inflate(R.layout.scroll_layout_items, null);
            lightItem.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The tag set below is this item's index into lightIcons. It is read back here
                    // to pick the overlay.
                    lightIndex = Integer.parseInt(v.getTag().toString());
                    lightSelected = true;
                    applyEffects();
                }
            });
            ((ImageView) lightItem.findViewById(R.id.thumb_layout)).setImageBitmap(originalBitmap);
            ((ImageView) lightItem.findViewById(R.id.img_layout)).setImageResource(lightIcons[i]);
            // The click handler above reads this tag to know which overlay was picked, so it must
            // equal i.
            lightItem.setTag(Integer.valueOf(i));
            lightLayout.addView(lightItem);
        }

    }

    /**
     * Index into lightIcons of the picked overlay. applyEffects reads it only when lightSelected
     * is true, and the first light tap sets that flag.
     */
    int lightIndex;
    boolean lightSelected = false;

    /**
     * Rebuilds the preview by passing the source bitmap through each enabled stage in a fixed
     * order: blur, contrast, brightness, saturation, tint, hue, then light overlay. Each stage
     * reads the previous stage's output from result, so reordering the stages changes the picture;
     * brightening before contrast differs from brightening after it. Nothing is stored back into a
     * field, so the next call starts from the same source again. Only the final bitmap is shown.
     */
    public final void applyEffects() {
        Bitmap result;
        if (hasWorkingCopy) {
            result = workingBitmap;
        } else {
            result = imageBitmap;
        }

        if (blurEnabled) {
            float radius = blurRadius;

            float safeRadius;
            // ScriptIntrinsicBlur accepts radii above 0 and up to 25. So 0 becomes 0.1 and larger
            // values are capped, for example 40 becomes 25.
            if (radius <= 0.0F) {
                safeRadius = 0.1F;
            } else if (radius > 25.0F) {
                safeRadius = 25.0F;
            } else {
                safeRadius = radius;
            }

            // The blur writes into a fresh bitmap of the same size. Element.U8_4 matches four
            // 8-bit channels per pixel, the layout of ARGB_8888.
            Bitmap blurred = Bitmap.createBitmap(result.getWidth(), result.getHeight(), Bitmap.Config.ARGB_8888);
            RenderScript renderScript = RenderScript.create(this);
            Allocation input = Allocation.createFromBitmap(renderScript, result);
            Allocation output = Allocation.createFromBitmap(renderScript, blurred);
            ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            blurScript.setInput(input);
            blurScript.setRadius(safeRadius);
            blurScript.forEach(output);
            output.copyTo(blurred);
            // A RenderScript context is created and destroyed on every blurred run. The pixels
            // were copied out just before, so destroying the context here leaves blurred intact.
            renderScript.destroy();
            result = blurred;
        }

        float[] matrix;
        ColorMatrix colorMatrix;
        float scale;
        float translate;
        Bitmap base;
        Canvas canvas;
        if (contrastEnabled) {
            // Scales each colour channel around mid-grey 127.5, so mid-grey stays put and alpha is
            // left alone. Example with contrast 1.0: scale is 2.0 and translate is -127.5, so 100
            // becomes 72.5 and 200 becomes 272.5, which is clamped to 255.
            scale = contrast + 1.0F;
            translate = (-0.5F * scale + 0.5F) * 255.0F;
            matrix = new float[]{scale, 0.0F, 0.0F, 0.0F, translate, 0.0F, scale, 0.0F, 0.0F, translate, 0.0F, 0.0F, scale, 0.0F, translate, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F};
            colorMatrix = new ColorMatrix(matrix);
            // The output keeps the source's bitmap config.
            base = Bitmap.createBitmap(result.getWidth(), result.getHeight(), result.getConfig());
            canvas = new Canvas(base);
            RectF rect = new RectF();
            rect.set(0.0F, 0.0F, result.getWidth(), result.getHeight());
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            canvas.drawBitmap(result, null, rect, paint);
            result = base;
        }

        if (brightnessEnabled) {
            translate = (float) brightness;
            // Identity matrix with brightness in the offset column for red, green and blue. The
            // alpha row stays 0, 0, 0, 1, 0.
            matrix = new float[]{1.0F, 0.0F, 0.0F, 0.0F, translate, 0.0F, 1.0F, 0.0F, 0.0F, translate, 0.0F, 0.0F, 1.0F, 0.0F, translate, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F};
            colorMatrix = new ColorMatrix(matrix);
            base = Bitmap.createBitmap(result.getWidth(), result.getHeight(), result.getConfig());
            canvas = new Canvas(base);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            canvas.drawBitmap(result, 0.0F, 0.0F, paint);
            result = base;
        }

        if (saturationEnabled) {
            translate = saturation;
            base = Bitmap.createBitmap(result.getWidth(), result.getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(base);
            Paint paint = new Paint();
            ColorMatrix saturationMatrix = new ColorMatrix();
            // setSaturation(0) gives greyscale, 1 gives the identity, and values above 1 give
            // stronger colour.
            saturationMatrix.setSaturation(translate);
            paint.setColorFilter(new ColorMatrixColorFilter(saturationMatrix));
            canvas.drawBitmap(result, 0.0F, 0.0F, paint);
            result = base;
        }

        if (tintEnabled) {
            // Tint is the one stage that hands the bitmap to another class, and its return value
            // replaces result.
            result = BitmapEffects.tint(result, tintColor);
        }

        if (hueEnabled) {
            ColorMatrix hueMatrix = new ColorMatrix();
            // Hue angle in degrees, clamped to [-180, 180] and converted to radians.
            double angle = Math.min(180.0F, Math.max(-180.0F, hue)) / 180.0F * (float) Math.PI;
            // scale and translate are reused here to hold the cosine and sine of the angle. The
            // rows below rotate hue about the grey axis using luminance weights 0.213, 0.715 and
            // 0.072. Each row's cosine and sine terms sum to zero and its constants to 1, so greys
            // stay grey at any angle. At angle 0 the matrix is the identity: 0.213 + 0.787 = 1 on
            // the diagonal.
            scale = (float) Math.cos(angle);
            translate = (float) Math.sin(angle);
            matrix = new float[25];
            // Example at 180 degrees: cosine is -1 and sine is about 0. This entry becomes 0.213 -
            // 0.787 = -0.574, so red output is -0.574 R + 1.43 G + 0.144 B.
            matrix[0] = 0.213F + 0.787F * scale + -0.213F * translate;
            matrix[1] = 0.715F + -0.715F * scale + -0.715F * translate;
            matrix[2] = 0.072F + -0.072F * scale + 0.928F * translate;
            // Column 3 of each colour row is zero so alpha does not feed into colour, and column
            // 4, the offset, is zero too. Entry 18 is 1, which passes alpha through unchanged.
            matrix[3] = 0.0F;
            matrix[4] = 0.0F;
            matrix[5] = 0.213F + -0.213F * scale + 0.143F * translate;
            matrix[6] = 0.715F + 0.28500003F * scale + 0.14F * translate;
            matrix[7] = 0.072F + -0.072F * scale + -0.283F * translate;
            matrix[8] = 0.0F;
            matrix[9] = 0.0F;
            matrix[10] = 0.213F + -0.213F * scale + -0.787F * translate;
            matrix[11] = 0.715F + -0.715F * scale + 0.715F * translate;
            matrix[12] = 0.072F + 0.928F * scale + 0.072F * translate;
            matrix[13] = 0.0F;
            matrix[14] = 0.0F;
            matrix[15] = 0.0F;
            matrix[16] = 0.0F;
            matrix[17] = 0.0F;
            matrix[18] = 1.0F;
            matrix[19] = 0.0F;
            matrix[20] = 0.0F;
            matrix[21] = 0.0F;
            matrix[22] = 0.0F;
            matrix[23] = 0.0F;
            matrix[24] = 1.0F;
            ColorMatrix applied = new ColorMatrix(matrix);
            // hueMatrix starts as the identity, so after postConcat it equals applied.
            hueMatrix.postConcat(applied);
            base = Bitmap.createBitmap(result.getWidth(), result.getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(base);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(hueMatrix));
            // An identity Matrix draws the bitmap at the origin at its own size.
            Matrix transform = new Matrix();
            canvas.drawBitmap(result, transform, paint);
            result = base;
        }

        if (lightSelected) {
            // The overlay is decoded again on each run and stretched to the photo's exact size
            // without filtering. It is then drawn over the photo with a null paint, so its
            // transparent areas let the photo show through.
            Bitmap lightLayer = BitmapFactory.decodeResource(getResources(), lightIcons[lightIndex], decodeOptions);
            Bitmap composed = Bitmap.createBitmap(result.getWidth(), result.getHeight(), Bitmap.Config.ARGB_8888);
            Bitmap lightScaled = Bitmap.createScaledBitmap(lightLayer, composed.getWidth(), composed.getHeight(), false);
            Canvas composedCanvas = new Canvas(composed);
            composedCanvas.drawBitmap(result, new Matrix(), null);
            composedCanvas.drawBitmap(lightScaled, new Matrix(), null);
            result = composed;
        }

        // Only the preview gets the result. Done captures the stage's drawing, not this bitmap.
        previewView.setImageBitmap(result);
    }

    /**
     * Back does not close the screen directly. It sets result code 2 with isSave false up front
     * and then asks for confirmation. Yes finishes the activity with that result, and No leaves
     * the screen open with the result already set.
     */
    public void onBackPressed() {
        saved = false;
        Intent data = new Intent();
        data.putExtra("isSave", saved);
        setResult(2, data);
        (new AlertDialog.Builder(this)).setMessage("Do you want to exit without saving image?").setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Handles the bottom tool buttons and the top bar. Each panel case takes the active sticker
     * out of edit mode, highlights the pressed button, unhighlights the previous one and shows its
     * own panel. fx_effects2 shows the preset strip, fx_light the light strip, and each slider
     * button its matching slider row. fx_sticker and fx_text open dialogs, btn_fx_done saves,
     * btn_fx_cancel leaves, and any other id does nothing.
     */
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.fx_effects2:
                if (activeSticker != null) {
                    activeSticker.setInEdit(false);
                }

                view.setSelected(true);
                View previousTool;
                if (selectedTool == null) {
                    previousTool = findViewById(R.id.fx_effects2);
                } else {
                    previousTool = selectedTool;
                }

                // Unhighlighting comes after highlighting, so pressing the button that is already
                // selected leaves it unhighlighted, because previousTool is then that same view.
                previousTool.setSelected(false);
                findViewById(R.id.ll_hue).setVisibility(View.GONE);
                findViewById(R.id.scroll_fx_light).setVisibility(View.GONE);
                findViewById(R.id.hlist_effect).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_saturation).setVisibility(View.GONE);
                findViewById(R.id.ll_tint).setVisibility(View.GONE);
                findViewById(R.id.ll_contrast).setVisibility(View.GONE);
                findViewById(R.id.ll_blur).setVisibility(View.GONE);
                findViewById(R.id.ll_brightness).setVisibility(View.GONE);
                selectedTool = view;
                break;
            case R.id.fx_light:
                if (activeSticker != null) {
                    activeSticker.setInEdit(false);
                }

                view.setSelected(true);
                if (selectedTool == null) {
                    previousTool = findViewById(R.id.fx_effects2);
                } else {
                    previousTool = selectedTool;
                }

                previousTool.setSelected(false);
                findViewById(R.id.ll_hue).setVisibility(View.GONE);
                findViewById(R.id.scroll_fx_light).setVisibility(View.VISIBLE);
                findViewById(R.id.hlist_effect).setVisibility(View.GONE);
                findViewById(R.id.ll_saturation).setVisibility(View.GONE);
                findViewById(R.id.ll_tint).setVisibility(View.GONE);
                findViewById(R.id.ll_contrast).setVisibility(View.GONE);
                findViewById(R.id.ll_blur).setVisibility(View.GONE);
                findViewById(R.id.ll_brightness).setVisibility(View.GONE);
                selectedTool = view;
                break;
            case R.id.fx_brightness:
                if (activeSticker != null) {
                    activeSticker.setInEdit(false);
                }

                view.setSelected(true);
                if (selectedTool == null) {
                    previousTool = findViewById(R.id.fx_effects2);
                } else {
                    previousTool = selectedTool;
                }

                previousTool.setSelected(false);
                findViewById(R.id.ll_hue).setVisibility(View.GONE);
                findViewById(R.id.scroll_fx_light).setVisibility(View.GONE);
                findViewById(R.id.hlist_effect).setVisibility(View.GONE);
                findViewById(R.id.ll_saturation).setVisibility(View.GONE);
                findViewById(R.id.ll_tint).setVisibility(View.GONE);
                findViewById(R.id.ll_contrast).setVisibility(View.GONE);
                findViewById(R.id.ll_brightness).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_blur).setVisibility(View.GONE);
                selectedTool = view;
                break;
            default:
                break;
            case R.id.fx_sticker:
                // A new dialog and a new adapter are built on every press.
                final Dialog img_dialog = new Dialog(this, android.R.style.Theme_Translucent);
                // The feature has to be requested before setContentView.
                img_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                img_dialog.setContentView(R.layout.sticker_dialog);
                img_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Tapping outside the grid or on the back icon closes the dialog without adding a
                // sticker.
                img_dialog.setCanceledOnTouchOutside(true);
                ((ImageView) img_dialog.findViewById(R.id.back_dialog)).setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                img_dialog.dismiss();
                            }
                        });
                stickerAdapter = new StickerAdapter(getApplicationContext(), stickerIds);
                GridView stickerGrid = img_dialog.findViewById(R.id.gridStickerList);
                stickerGrid.setAdapter(stickerAdapter);
                stickerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A tapped sticker becomes a new StickerView that fills the stage and gets
                        // its own callbacks. It is appended to stickerViews and made the one in
                        // edit mode, and then the dialog closes.
                        StickerView stickerView = new StickerView(FXActivity.this);
                        stickerView.setImageResource(stickerIds.get(position).intValue());
                        stickerView.setOperationListener(new StickerView.OperationListener() {
                            public void onRemove(StickerView st) {
                                stickerViews.remove(st);
                                canvasLayout.removeView(st);
                            }

                            public void onSelect(StickerView stickerView) {
                                // activeSticker is non-null here, since setActiveSticker ran when
                                // the first sticker was added and nothing clears it.
                                activeSticker.setInEdit(false);
                                activeSticker = stickerView;
                                activeSticker.setInEdit(true);
                            }

                            public void onBringToFront(StickerView stickerView) {
                                // Moves the sticker to the end of stickerViews: for [a, b, c],
                                // bringing a forward gives [b, c, a]. A sticker already last is
                                // left as is, and this code does not change canvasLayout's child
                                // order.
                                int stickerIndex = stickerViews.indexOf(stickerView);

                                if (stickerIndex != stickerViews.size() - 1) {
                                    StickerView lastSticker = (StickerView) stickerViews.remove(
                                            stickerIndex);
                                    stickerViews.add(stickerViews.size(), lastSticker);
                                }

                            }
                        });
                        canvasLayout.addView(stickerView,
                                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                RelativeLayout.LayoutParams.MATCH_PARENT));
                        stickerViews.add(stickerView);
                        setActiveSticker(stickerView);
                        img_dialog.dismiss();
                    }
                });
                img_dialog.show();
                break;
            case R.id.fx_text:
                if (activeSticker != null) {
                    activeSticker.setInEdit(false);
                }

                // Like the sticker dialog, the text dialog and all its listeners are rebuilt on
                // each press. Choices carry over between dialogs only through fontTypeface,
                // textColor and textGravityState.
                textDialog = new Dialog(this);
                textDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                textDialog.setContentView(R.layout.activity_text);
                textDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Forced, so the keyboard opens with the dialog.
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                // previewText only receives the same typeface, colour and gravity as inputText.
                final TextView previewText = new TextView(this);
                inputText = textDialog.findViewById(R.id.edittext);
                inputText.requestFocus();
                fontLayout = textDialog.findViewById(R.id.lyfontlist);
                fontLayout.setVisibility(View.GONE);
                // Font style support.
                fontGrid = textDialog.findViewById(R.id.gvfontlist);
                // The tapped position indexes fontNames, so the adapter gets the same array in the
                // same order.
                fontGrid.setAdapter(new FontStyleAdapter(FXActivity.this, fontNames));
                fontGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        fontTypeface = Typeface.createFromAsset(getAssets(), fontNames[position]);
                        inputText.setTypeface(fontTypeface);
                        previewText.setTypeface(fontTypeface);
                    }
                });
                colorLayout = textDialog.findViewById(R.id.lycolorlist);
                colorLayout.setVisibility(View.GONE);
                // Color style support.
                colorGrid = textDialog.findViewById(R.id.gvcolorlist);
                // The palette is final so the adapter below can read each cell's colour by
                // position.
                final ArrayList colors = buildColorPalette();
                colorGrid.setAdapter(new ArrayAdapter<Integer>(getApplicationContext(),
                                     android.R.layout.simple_list_item_1, colors) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // simple_list_item_1 supplies a TextView. Its text is blanked, its
                        // background becomes the swatch colour, and its size is then set to
                        // thumbSize square, replacing the MATCH_PARENT params set just before.
                        TextView view = (TextView) super.getView(position, convertView, parent);
                        view.setBackgroundColor((Integer) colors.get(position));
                        view.setText("");
                        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
                        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) view
                                                      .getLayoutParams();
                        lp.width = thumbSize;
                        lp.height = thumbSize;
                        view.setLayoutParams(lp);
                        view.requestLayout();
                        return view;
                    }
                });
                colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        // getItemAtPosition returns the Integer from colors at that position, so
                        // the picked swatch's colour becomes the text colour.
                        textColor = (Integer) parent.getItemAtPosition(position);
                        inputText.setTextColor(textColor);
                        previewText.setTextColor(textColor);
                    }
                });
                keyboardButton = textDialog.findViewById(R.id.iv_keyboard);
                // The keyboard, font and colour buttons switch between three inputs. The keyboard
                // button hides both panels, and each panel button hides the keyboard and the other
                // panel, so at most one panel is open.
                keyboardButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(inputText, InputMethodManager.SHOW_FORCED);
                        fontLayout.setVisibility(View.GONE);
                        colorLayout.setVisibility(View.GONE);
                    }
                });
                fontStyleButton = textDialog.findViewById(R.id.iv_fontstyle);
                fontStyleButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        fontLayout.setVisibility(View.VISIBLE);
                        colorLayout.setVisibility(View.GONE);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
                    }
                });
                colorButton = textDialog.findViewById(R.id.iv_color);
                colorButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
                        colorLayout.setVisibility(View.VISIBLE);
                        fontLayout.setVisibility(View.GONE);
                    }
                });
                gravityButton = textDialog.findViewById(R.id.iv_gravity);
                gravityButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The icon set on each tap shows the alignment just applied to the editing
                        // field.
                        if (textGravityState == 0) {
                            textGravityState = 1;
                            gravityButton.setImageDrawable(getResources().getDrawable(
                                                               R.drawable.text_alignright));
                            inputText.setGravity(Gravity.RIGHT);
                            previewText.setGravity(Gravity.RIGHT);
                        } else if (textGravityState == 1) {
                            gravityButton.setImageDrawable(getResources().getDrawable(
                                                               R.drawable.text_alignleft));
                            inputText.setGravity(Gravity.LEFT);
                            previewText.setGravity(Gravity.LEFT);
                            textGravityState = 2;
                        } else if (textGravityState == 2) {
                            textGravityState = 0;
                            gravityButton.setImageDrawable(getResources().getDrawable(
                                                               R.drawable.text_aligncenter));
                            inputText.setGravity(Gravity.CENTER);
                            previewText.setGravity(Gravity.CENTER);
                        }
                    }
                });
                doneButton = textDialog.findViewById(R.id.iv_done);
                final TextView enteredText = textDialog.findViewById(
                                                 R.id.txtEnteredText);
                // The drawing cache must be on so that buildDrawingCache and getDrawingCache in
                // the Done handler return the rendered text.
                enteredText.setDrawingCacheEnabled(true);
                        doneButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // The typed text is copied into enteredText with the chosen font
                                // and colour. It is centred within that view whatever
                                // textGravityState is.
                                enteredText.setText(inputText.getText().toString());
                                enteredText.setTypeface(fontTypeface);
                                enteredText.setTextColor(textColor);
                                enteredText.setGravity(Gravity.CENTER);

                                // Empty text only shows a toast and keeps the dialog open, so the
                                // user can type and press Done again.
                                if (enteredText.getText().toString().equals("")) {
                                    Toast.makeText(getApplicationContext(),
                                                   "add text first to continue", Toast.LENGTH_LONG).show();
                                } else {
                                    // The cached text bitmap goes into an ImageView that is never
                                    // attached, so captureView measures and lays it out itself.
                                    // trimTransparent then cuts away the empty margin around the
                                    // text before the result becomes the sticker's bitmap.
                                    ImageView textHolder = new ImageView(getApplicationContext());
                                    enteredText.buildDrawingCache();
                                    textHolder.setImageBitmap(enteredText.getDrawingCache());
                                    textHolder.setVisibility(View.GONE);
                                    BitmapHolder.bitmap = captureView(textHolder);
                                    BitmapHolder.bitmap = trimTransparent(BitmapHolder.bitmap);
                                    StickerView textSticker = new StickerView(FXActivity.this);
                                    textSticker.setBitmap(BitmapHolder.bitmap);
                                    textSticker.setOperationListener(new StickerView.OperationListener() {
                                        public void onRemove(StickerView st) {
                                            stickerViews.remove(st);
                                            canvasLayout.removeView(st);
                                        }

                                        public void onSelect(StickerView stickerView) {
                                            // activeSticker is non-null here because
                                            // setActiveSticker ran when this sticker was added.
                                            activeSticker.setInEdit(false);
                                            activeSticker = stickerView;
                                            activeSticker.setInEdit(true);
                                        }

                                        public void onBringToFront(StickerView stickerView) {
                                            // Same reordering as for image stickers; only
                                            // stickerViews changes order.
                                            int stickerIndex = stickerViews.indexOf(stickerView);

                                            if (stickerIndex != stickerViews.size() - 1) {
                                                StickerView lastSticker = (StickerView) stickerViews.remove(
                                                        stickerIndex);
                                                stickerViews.add(stickerViews.size(), lastSticker);
                                            }

                                        }
                                    });
                                    // Text stickers share stickerViews and canvasLayout with image
                                    // stickers, so removal, selection and Done treat both alike.
                                    canvasLayout.addView(textSticker,
                                                         new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                 RelativeLayout.LayoutParams.MATCH_PARENT));
                                    stickerViews.add(textSticker);
                                    setActiveSticker(textSticker);
                                    textDialog.dismiss();
                                }
                            }
                        });
                textDialog.show();
                // MATCH_PARENT width and height are set after show() so the text dialog fills the
                // screen.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                // copyFrom takes the window's current attributes, so only width and height change.
                Window window = textDialog.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
                break;
            case R.id.fx_contrast:
                if (activeSticker != null) {
                    activeSticker.setInEdit(false);
                }

                view.setSelected(true);
                if (selectedTool == null) {
                    previousTool = findViewById(R.id.fx_effects2);
                } else {
                    previousTool = selectedTool;
                }

                previousTool.setSelected(false);
                findViewById(R.id.ll_hue).setVisibility(View.GONE);
                findViewById(R.id.scroll_fx_light).setVisibility(View.GONE);
                findViewById(R.id.hlist_effect).setVisibility(View.GONE);
                findViewById(R.id.hlist_effect).setVisibility(View.GONE);
                findViewById(R.id.ll_saturation).setVisibility(View.GONE);
                findViewById(R.id.ll_tint).setVisibility(View.GONE);
                findViewById(R.id.ll_contrast).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_blur).setVisibility(View.GONE);
                findViewById(R.id.ll_brightness).setVisibility(View.GONE);
                selectedTool = view;
                break;
            case R.id.fx_tint:
                if (activeSticker != null) {
                    activeSticker.setInEdit(false);
                }

                view.setSelected(true);
                if (selectedTool == null) {
                    previousTool = findViewById(R.id.fx_effects2);
                } else {
                    previousTool = selectedTool;
                }

                previousTool.setSelected(false);
                findViewById(R.id.ll_hue).setVisibility(View.GONE);
                findViewById(R.id.scroll_fx_light).setVisibility(View.GONE);
                findViewById(R.id.hlist_effect).setVisibility(View.GONE);
                findViewById(R.id.ll_saturation).setVisibility(View.GONE);
                findViewById(R.id.ll_tint).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_contrast).setVisibility(View.GONE);
                findViewById(R.id.ll_blur).setVisibility(View.GONE);
                findViewById(R.id.ll_brightness).setVisibility(View.GONE);
                selectedTool = view;
                break;
            case R.id.fx_saturation:
                if (activeSticker != null) {
                    activeSticker.setInEdit(false);
                }

                view.setSelected(true);
                if (selectedTool == null) {
                    previousTool = findViewById(R.id.fx_effects2);
                } else {
                    previousTool = selectedTool;
                }

                previousTool.setSelected(false);
                findViewById(R.id.ll_hue).setVisibility(View.GONE);
                findViewById(R.id.scroll_fx_light).setVisibility(View.GONE);
                findViewById(R.id.hlist_effect).setVisibility(View.GONE);
                findViewById(R.id.ll_saturation).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_tint).setVisibility(View.GONE);
                findViewById(R.id.ll_contrast).setVisibility(View.GONE);
                findViewById(R.id.ll_blur).setVisibility(View.GONE);
                findViewById(R.id.ll_brightness).setVisibility(View.GONE);
                selectedTool = view;
                break;
            case R.id.fx_blur:
                if (activeSticker != null) {
                    activeSticker.setInEdit(false);
                }

                view.setSelected(true);
                if (selectedTool == null) {
                    previousTool = findViewById(R.id.fx_effects2);
                } else {
                    previousTool = selectedTool;
                }

                previousTool.setSelected(false);
                findViewById(R.id.ll_hue).setVisibility(View.GONE);
                findViewById(R.id.scroll_fx_light).setVisibility(View.GONE);
                findViewById(R.id.hlist_effect).setVisibility(View.GONE);
                findViewById(R.id.ll_saturation).setVisibility(View.GONE);
                findViewById(R.id.ll_tint).setVisibility(View.GONE);
                findViewById(R.id.ll_contrast).setVisibility(View.GONE);
                findViewById(R.id.ll_blur).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_brightness).setVisibility(View.GONE);
                selectedTool = view;
                break;
            case R.id.btn_fx_done:
                if (activeSticker != null) {
                    activeSticker.setInEdit(false);
                }

                saved = true;
                // Invalidating before enabling the cache makes getDrawingCache render the stage
                // afresh, after the active sticker has left edit mode.
                canvasLayout.invalidate();
                canvasLayout.setDrawingCacheEnabled(true);
                // The cache covers the stage only, which onCreate sized to the photo, and it
                // includes the preview and every sticker child.
                Bitmap stageBitmap = canvasLayout.getDrawingCache();

                // mkdir creates only the last folder of AppStorage.imageDir, so its parent must
                // already exist.
                if (!AppStorage.imageDir.exists()) {
                    AppStorage.imageDir.mkdir();
                }

                // nextInt(2000) returns 0..1999, so drawn names run from Image_2.jpg to Image_2001.jpg.
                // A name already taken steps up to the next free number, so no earlier save is
                // overwritten.
                int n = 2 + new Random().nextInt(2000);
                String namePrefix = "Image_";
                // Example: if the draw gives 7 and Image_7.jpg and Image_8.jpg both exist, the
                // loop stops at 9 and the file is Image_9.jpg.
                while (new File(AppStorage.imageDir, namePrefix + n + ".jpg").exists()) {
                    n++;
                }
                String fileName = namePrefix + n + ".jpg";
                File file = new File(AppStorage.imageDir, fileName);
                file.renameTo(file);
                // The full path string is built from the folder and the name for the result
                // intent.
                String latestFile = AppStorage.imageDir + "/" + fileName;

                // try-with-resources closes the stream whether or not compress succeeds.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // Quality 100 is the highest JPEG setting. JPEG stores no alpha channel.
                    // compress reports a failed write by returning false.
                    saved = stageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception while opening or writing the file reports isSave false, but
                    // the path is still returned.
                    saved = false;
                }

                Intent resultIntent = new Intent();
                resultIntent.putExtra("index", index);
                resultIntent.putExtra("isSave", saved);
                resultIntent.putExtra("path", latestFile);
                // The caller receives result code 2 with the index it passed in, isSave (false if
                // the JPEG could not be written) and the path built above.
                setResult(2, resultIntent);
                // finish delivers the result set above to the calling screen.
                finish();
                break;
            case R.id.btn_fx_cancel:
                if (activeSticker != null) {
                    activeSticker.setInEdit(false);
                }

                // Cancel reports the same result as a confirmed Back, code 2 with isSave false,
                // but finishes without asking.
                saved = false;
                Intent cancelIntent = new Intent();
                cancelIntent.putExtra("isSave", saved);
                setResult(2, cancelIntent);
                finish();
                break;
        }
    }
}

package com.motorola.filemanager.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.filemanager.R;

/**
 * One row (or grid cell) of a file list: check box, icon, name, info, time and shortcut star. It
 * remembers the IconifiedText it shows. The layouts row_list_item and row_grid_item have it as
 * their root.
 */
public class IconifiedTextView extends LinearLayout {

    private static final int COLOR_CHECKED = 0x5533B5E5;
    private static final int COLOR_HIGHLIGHTED = 0xFF33B5E5;
    private static final int COLOR_HIGHLIGHTED_INACTIVE = 0x8833B5E5;
    private static final int COLOR_GREYED = 0x55888888;

    private IconifiedText mIconText = null;

    public IconifiedTextView(Context context) {
        super(context);
    }

    public IconifiedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconifiedText getIconText() {
        return mIconText;
    }

    /**
     * Shows the item as its TEXTVIEW_TYPE asks: TITLE_* the name only, LIMITED_DETAIL* the name and
     * info, FULL_DETAIL* also the time; the *_WITH_SHORTCUT types add the star. The check box is
     * shown in multi-select mode or for a checked item; the background tells checked, highlighted
     * (strong when active) and greyed rows.
     */
    public void showItem(IconifiedText item, boolean multiSelect, boolean activeHighlight) {
        mIconText = item;
        ImageView icon = (ImageView) findViewById(R.id.row_icon);
        TextView name = (TextView) findViewById(R.id.row_name);
        TextView info = (TextView) findViewById(R.id.row_info);
        TextView time = (TextView) findViewById(R.id.row_time);
        ImageView star = (ImageView) findViewById(R.id.row_star);
        CheckBox check = (CheckBox) findViewById(R.id.row_check);

        IconifiedText.TEXTVIEW_TYPE type = item.getTextViewType();
        boolean showInfo = true;
        boolean showTime = false;
        boolean showStar = false;
        if (type != null) {
            switch (type) {
                case TITLE_ONLY:
                    showInfo = false;
                    break;
                case TITLE_WITH_SHORTCUT:
                    showInfo = false;
                    showStar = true;
                    break;
                case LIMITED_DETAIL:
                    break;
                case LIMITED_DETAIL_WITH_SHORTCUT:
                    showStar = true;
                    break;
                case FULL_DETAIL:
                    showTime = true;
                    break;
                case FULL_DETAIL_WITH_SHORTCUT:
                    showTime = true;
                    showStar = true;
                    break;
                default:
                    break;
            }
        }

        if (icon != null) {
            icon.setImageDrawable(item.getIcon());
        }
        if (name != null) {
            name.setText(item.getText());
        }
        if (info != null) {
            String infoText = item.getInfo();
            info.setText(infoText);
            info.setVisibility(showInfo && infoText != null && infoText.length() > 0 ? View.VISIBLE
                    : View.GONE);
        }
        if (time != null) {
            String timeText = item.getTimeInfo();
            time.setText(timeText);
            time.setVisibility(showTime && timeText != null && timeText.length() > 0 ? View.VISIBLE
                    : View.GONE);
        }
        if (star != null) {
            star.setVisibility(showStar ? View.VISIBLE : View.GONE);
            star.setImageResource(item.isShortcut() ? R.drawable.btn_star_on_normal_holo_dark
                    : R.drawable.btn_star_off_normal_holo_dark);
        }
        if (check != null) {
            check.setVisibility(multiSelect || item.isChecked() ? View.VISIBLE : View.GONE);
            check.setChecked(item.isChecked());
        }

        if (item.isHighlighted()) {
            setBackgroundColor(activeHighlight ? COLOR_HIGHLIGHTED : COLOR_HIGHLIGHTED_INACTIVE);
        } else if (item.isGreyed()) {
            setBackgroundColor(COLOR_GREYED);
        } else if (item.isChecked()) {
            setBackgroundColor(COLOR_CHECKED);
        } else {
            setBackgroundColor(0);
        }
    }
}

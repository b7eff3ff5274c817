/*
 * Drives the title bar's views: a centre title, left and right text buttons, a clickable area and
 * an optional image. They are looked up either in an activity or under a parent view. Both
 * constructors send clicks on the left text, the right text and the click area to one listener,
 * which must tell them apart by view id. The other methods show, hide or retext these views,
 * picking a side with LEFT_INDEX or RIGHT_INDEX; any other index changes nothing.
 */
package com.galnelix.decode;

import android.app.Activity;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnelix.carwash.R;

public class TitleManager {
    TextView title_left_image;
    TextView title_right_image;
    public TextView title_text;
    
    View title_click_view;

    ImageView click_image;
    /**
     * Side selectors for the hide, show and change methods.
     */
    public static final int LEFT_INDEX = 0;
    public static final int RIGHT_INDEX = 1;

    /**
     * Views are searched in the activity's content, so its layout must be set first; the title
     * view must exist because its text is set at once.
     */
    public TitleManager(Activity activity, String titleName,OnClickListener listener) {

        title_left_image = (TextView) activity.findViewById(R.id.title_left_text);
        title_right_image = (TextView) activity.findViewById(R.id.title_right_text);
        title_text = (TextView) activity.findViewById(R.id.title_text);
        title_text.setText(titleName);
        title_left_image.setOnClickListener(listener);
        title_right_image.setOnClickListener(listener);
        
        title_click_view = activity.findViewById(R.id.title_click_view);
        title_click_view.setOnClickListener(listener);
        
        click_image = (ImageView) activity.findViewById(R.id.click_image);

    }

    /**
     * Same wiring as the activity constructor, but the views are found under parent, as for a
     * title bar inside an inflated layout.
     */
    public TitleManager(String titleName,OnClickListener listener,View parent) {

        title_left_image = (TextView) parent.findViewById(R.id.title_left_text);
        title_right_image = (TextView) parent.findViewById(R.id.title_right_text);
        title_text = (TextView) parent.findViewById(R.id.title_text);
        title_text.setText(titleName);
        title_left_image.setOnClickListener(listener);
        title_right_image.setOnClickListener(listener);
        
        title_click_view = parent.findViewById(R.id.title_click_view);
        title_click_view.setOnClickListener(listener);
        
        click_image = (ImageView) parent.findViewById(R.id.click_image);

    }

    /**
     * Hides one side but keeps its space, and returns this so calls can be chained. For the left
     * side it also left-aligns the title and makes the left view 80 pixels wide; for the right
     * side the width becomes 50 pixels.
     */
    public TitleManager HideImageView(int index) {
        if (index == LEFT_INDEX) {
            if (title_left_image != null) {
                title_left_image.setVisibility(View.INVISIBLE);
            }
            title_text.setGravity(Gravity.LEFT);
            title_left_image.setWidth(80);

        } else if (index == RIGHT_INDEX) {
            if (title_right_image != null) {
                title_right_image.setVisibility(View.INVISIBLE);
                title_right_image.setWidth(50);
            }
        }
        return this;
    }
    
/**
 * Like HideImageView, but only visibility changes; widths and title alignment stay as they are.
 */
public TitleManager HideImageViews(int index) {
        
        if (index == LEFT_INDEX) {
            if (title_left_image != null) {
                title_left_image.setVisibility(View.INVISIBLE);
            }
        } else if (index == RIGHT_INDEX) {
            if (title_right_image != null) {
                title_right_image.setVisibility(View.INVISIBLE);
            }
        }
        return this;
    }

    public void showImageView(int index) {
        if (index == LEFT_INDEX) {
            if (title_left_image != null) {
                title_left_image.setVisibility(View.VISIBLE);
            }

        } else if (index == RIGHT_INDEX) {
            if (title_right_image != null) {
                title_right_image.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Setting the left text also removes its compound drawables, so any icon beside it disappears.
     */
    public void changeText(int index, String text) {
        if (index == LEFT_INDEX) {
            if (title_left_image != null) {
                title_left_image.setText(text);
            }
            title_left_image.setCompoundDrawables(null, null, null, null);
        } else if (index == RIGHT_INDEX) {
            if (title_right_image != null) {
                title_right_image.setText(text);
            }
        }
    }
    
    
    public void changeTitleText(String text){
        title_text.setText(text);

    }
    
    /**
     * The right text is wrapped in a u tag and parsed by Html.fromHtml, so it shows underlined;
     * the left side behaves as in changeText.
     */
    public void changeTextUnderLine(int index, String text) {
        if (index == LEFT_INDEX) {
            if (title_left_image != null) {
                title_left_image.setText(text);
            }
            title_left_image.setCompoundDrawables(null, null, null, null);
        } else if (index == RIGHT_INDEX) {
            if (title_right_image != null) {
            	
                title_right_image.setText(Html.fromHtml("<u>" + text
                        + "</u>"));
            }
        }
    }

    public void changeImageRes(int id) {
        if (click_image != null) {
            click_image.setImageResource(id);
        }
    }

    public void showImage() {
        if (click_image != null) {
            click_image.setVisibility(View.VISIBLE);
        }
    }

    /**
     * GONE takes the image out of the layout, unlike the INVISIBLE used for the side texts.
     */
    public void hideImage() {
        if (click_image != null) {
            click_image.setVisibility(View.GONE);
        }
    }


    public void setTitleText(String titleName) {
        if (title_text != null) {
            title_text.setText(titleName);
        }
    }

    /**
     * Takes a string resource id rather than literal text.
     */
    public void setTitleText(int id) {
        if (title_text != null) {
            title_text.setText(id);
        }
    }

}

package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the support library's FloatingActionButton, which no registry here serves: a plain
 * clickable Button that the layouts give a round background and a word.
 */
public class FloatingActionButton extends Button
{
    /**
     * Unlike the library's, this extends Button, not ImageButton.
     */
    public FloatingActionButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}

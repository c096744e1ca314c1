/*
 * Single- or multi-select choice item: it fills a RadioGroup with check boxes when mode is 2 and
 * radio buttons for modes 1 and 4, all sharing one CheckChangeListener, and installs the group as
 * the content under the label.
 */
package com.jalrorel.game.artofwar2ol;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public final class ChoiceGroup extends AbstractItem {
	protected RadioGroup group;
	protected int mode;
	protected CheckChangeListener checkListener;
	
	private ChoiceGroup(String label, int choiceType, String[] stringElements, Sprite[] imageElements) {
		mode = 0;
		group = new RadioGroup(AppCtrl.context);
		checkListener = new CheckChangeListener(this);
		TextRenderer.getInstance();
		if (choiceType != 1 && choiceType != 2 && choiceType != 4) throw new IllegalArgumentException();
		// Images, when given, must pair one-to-one with the strings.
		if (imageElements != null && imageElements.length != stringElements.length)
			throw new IllegalArgumentException();
		// mode must be set before the loop because insertItem reads it to pick the button type.
		mode = choiceType;
		for (int i = 0; i < stringElements.length; i++)
			addItem(stringElements[i], imageElements != null ? imageElements[i] : null);
		setText(label);

		setContent(group);
	}
	

	public ChoiceGroup(String label, int choiceType) {
		this(label, choiceType, new String[0], null);
	}

	private int addItem(String stringElement, Sprite imageElement) {
		insertItem(getItemCount(), stringElement);
		return getItemCount() - 1;
	}
	
	private void insertItem(int index, String stringElement)
	{
		if (stringElement == null) throw new NullPointerException();
		// index may equal the count, which appends; addItem relies on this.
		if (index < 0 || index > getItemCount()) throw new IndexOutOfBoundsException();
		
		CompoundButton rb;
		// mode 2 allows several choices at once
		if(mode == 2)
		{
			rb = new CheckBox(AppCtrl.context);
		}
		else
		{
			rb = new RadioButton(AppCtrl.context);
		}
		rb.setText(stringElement);
		rb.setOnCheckedChangeListener(checkListener);
		group.addView(rb, index);
	}

	private int getItemCount() {
		return group.getChildCount();
	}
}

/*
 * View-tree helpers: a recursive search by tag, a visible/gone toggle, and, in headset mode,
 * rewriting the content descriptions of views tagged as voice commands.
 */
package app.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import io.supportsquare.passerelle.zaltaro.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public abstract class ViewUtils {
	/**
	 * Depth-first search: each child group's matches come before the group itself, the haystack
	 * itself is never tested, and a null haystack yields an empty list.
	 */
	public static ArrayList<View> findViewsByTag(ViewGroup haystack, String matchTag) {
		ArrayList<View> matchingViews = new ArrayList<View>();
		if (haystack == null) {
			return matchingViews;
		}
		int viewCount = haystack.getChildCount();
		for (int index = 0; index < viewCount; ++index) {
			View v = haystack.getChildAt(index);
			if (v instanceof ViewGroup) {
				ArrayList<View> results = findViewsByTag((ViewGroup) v, matchTag);
				matchingViews.addAll(results);
			}
			Object tag = v.getTag();
			if (tag != null && tag.equals(matchTag)) {
				matchingViews.add(v);
			}
		}
		return matchingViews;
	}

	public static void toggleVisibility(View subjectOfTheBill) {
		if (subjectOfTheBill != null) {
			// Only VISIBLE counts as shown, so an INVISIBLE view becomes VISIBLE and is raised
			// above its siblings.
			if (subjectOfTheBill.getVisibility() == View.VISIBLE) {
				subjectOfTheBill.setVisibility(View.GONE);
			} else {
				subjectOfTheBill.setVisibility(View.VISIBLE);
				subjectOfTheBill.bringToFront();
			}
		}
	}

	public static void applyVoiceCommandDescriptions(Context context, ViewGroup haystack) {
		if (DeviceInfo.isHeadsetMode()) {
			if (haystack != null) {
				// Each view's tag is compared to this string with equals, so the tag must be set
				// to the same string value.
				String tagSignature = context.getString(R.string.tag_voice_command);
				List matchingViews = findViewsByTag(haystack, tagSignature);
				if (CollectionUtils.isNotEmpty(matchingViews)) {
					for (Iterator iter = matchingViews.iterator(); iter.hasNext();) {
						View v = (View) iter.next();
						CharSequence oldDescription = v.getContentDescription();
						// Views without a content description are left unchanged.
						if (oldDescription != null) {
							String newDescription = DeviceInfo.extractCommand(oldDescription.toString());
							v.setContentDescription(newDescription);
						}
					}
				}
			}
		}
	}
}

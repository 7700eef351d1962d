/*
 * Describes a slideshow placed on a page. The slides list keeps the order in which addSlide was
 * called, and the other fields hold the playback settings, the navigation icon paths and the image
 * size. getDefaultAction wraps the link in a SlideshowAction, and a copy gets its own slide list
 * but shares the Slide objects.
 */
package com.galtero.structure.links;

import android.content.Context;

import com.galtero.ui.action.Action;
import com.galtero.ui.action.SlideshowAction;

import java.util.ArrayList;

/**
 * Slideshow: its settings and the ordered slides. Icons and slide images are local file paths.
 */
public class CarouselLink extends Link {
	/**
	 * The order of addSlide calls is the display order; getSlideList exposes this same list, so
	 * changes made through it act on the link directly.
	 */
	private ArrayList<Slide> slides = new ArrayList<Slide>();
	private boolean autoSlide;
	private int delay;
	private String lastPageOption;
	private String leftIcon;
	private String rightIcon;
	private String fullScreenIcon;
	/**
	 * jpgWidth and jpgHeight stay 0 until their setters run.
	 */
	private int jpgWidth;
	private int jpgHeight;

	public CarouselLink(int issueId, int pageId) {
		super(issueId, pageId, 17);
	}

	@Override
	public void action(Context context) {

	}

	@Override
	public Link copy() {
		CarouselLink ret = new CarouselLink(-1, -1);
		copyBaseFields(ret);
		// Only the list is new: each Slide instance is shared, so editing a slide through the copy
		// also changes it in the original.
		ret.slides.addAll(slides);
		ret.autoSlide = autoSlide;
		ret.delay = delay;
		ret.lastPageOption = lastPageOption;
		ret.leftIcon = leftIcon;
		ret.rightIcon = rightIcon;
		ret.fullScreenIcon = fullScreenIcon;
		ret.jpgWidth = jpgWidth;
		ret.jpgHeight = jpgHeight;
		return ret;
	}

	/**
	 * The action opens the slideshow dialog only for a popup carousel; an inline one is drawn
	 * by SlideshowView.
	 */
	@Override
	public Action getDefaultAction(Context parent) {
		return new SlideshowAction(parent, this);
	}

	public void addSlide(Slide slide) {
		slides.add(slide);
	}

	public ArrayList<Slide> getSlideList() {
		return slides;
	}

	/**
	 * @return the slide at index, or null when there is none.
	 */
	public Slide getSlide(int index) {
		// Checks the bounds instead of throwing: with 3 slides, index 3 or -1 gives null, and
		// index 2 gives the last slide.
		return index >= 0 && index < slides.size() ? slides.get(index) : null;
	}

	public void setAutoSlide(boolean autoSlide) {
		this.autoSlide = autoSlide;
	}

	/**
	 * @return the slide period in ms; 0 means the default.
	 */
	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public String getLastPageOption() {
		return lastPageOption;
	}

	public void setLastPageOption(String lastPageOption) {
		this.lastPageOption = lastPageOption;
	}

	public String getLeftIcon() {
		return leftIcon;
	}

	public void setLeftIcon(String leftIcon) {
		this.leftIcon = leftIcon;
	}

	public String getRightIcon() {
		return rightIcon;
	}

	public void setRightIcon(String rightIcon) {
		this.rightIcon = rightIcon;
	}

	public String getFullScreeenIcon() {
		return fullScreenIcon;
	}

	public void setFullScreenIcon(String fullScreenIcon) {
		this.fullScreenIcon = fullScreenIcon;
	}

	public int getJpgWidth() {
		return jpgWidth;
	}

	public void setJpgWidth(int jpgWidth) {
		this.jpgWidth = jpgWidth;
	}

	public int getJpgHeight() {
		return jpgHeight;
	}

	public void setJpgHeight(int jpgHeight) {
		this.jpgHeight = jpgHeight;
	}

	/**
	 * A plain holder for one slide; every field stays 0 or null until its setter runs.
	 */
	public static class Slide {
		private int slideId;
		private String slideImage;
		private String slideText;
		private String slideUrl;

		public int getSlideId() {
			return slideId;
		}

		public void setSlideId(int slideId) {
			this.slideId = slideId;
		}

		public String getSlideImage() {
			return slideImage;
		}

		public void setSlideImage(String slideImage) {
			this.slideImage = slideImage;
		}

		public String getSlideText() {
			return slideText;
		}

		public void setSlideText(String slideText) {
			this.slideText = slideText;
		}

		public String getSlideUrl() {
			return slideUrl;
		}

		public void setSlideUrl(String slideUrl) {
			this.slideUrl = slideUrl;
		}
	}
}

/*
 * Describes a request to show a fragment: the fragment class, an optional argument Bundle, a
 * back-stack flag, the view that was clicked and a reveal colour string. Instances come only from
 * the nested Builder, because the constructor is private; FragmentMediator fills a Builder and
 * posts the built event. The event has no setters, but the Bundle and View are held by reference,
 * not copied.
 */
package com.drabetro.tracker.event;

import android.os.Bundle;
import android.view.View;

import com.drabetro.tracker.ui.fragment.BaseFragment;

public class ShowFragmentEvent {

    private Class<? extends BaseFragment> clazz;
    private Bundle arguments;
    private boolean isAddToBackStack;
    private View clickedView;
    private String revealColor;


    /**
     * Takes the builder's values as they are at build time, so builder calls made afterwards do
     * not change an event already built.
     */
    private ShowFragmentEvent(Builder builder) {
        this.clazz = builder.clazz;
        this.arguments = builder.arguments;
        this.isAddToBackStack = builder.isAddToBackStack;
        this.clickedView = builder.clickedView;
        this.revealColor = builder.revealColor;
    }

    public Class<? extends BaseFragment> getClazz() {
        return clazz;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public boolean isAddToBackStack() {
        return isAddToBackStack;
    }

    public View getClickedView() {
        return clickedView;
    }

    public String getRevealColor() {
        return revealColor;
    }

    public static final class Builder {

        Class<? extends BaseFragment> clazz;
        Bundle arguments;
        boolean isAddToBackStack;
        View clickedView;
        /**
         * Defaults to white when setRevealColor is never called; an unset back-stack flag means
         * false, and arguments and clickedView stay null.
         */
        String revealColor = "#ffffff";

        /**
         * The class is the only required value; every setter returns this, so calls can be chained
         * before build.
         */
        public Builder(Class<? extends BaseFragment> clazz) {
            this.clazz = clazz;
        }

        public Builder setArguments(Bundle arguments) {
            this.arguments = arguments;
            return this;
        }

        public Builder setAddToBackStack(boolean isAddToBackStack) {
            this.isAddToBackStack = isAddToBackStack;
            return this;
        }

        public Builder setClickedView(View view) {
            this.clickedView = view;
            return this;
        }

        public Builder setRevealColor(String revealColor) {
            this.revealColor = revealColor;
            return this;
        }

        public ShowFragmentEvent build() {
            return new ShowFragmentEvent(this);
        }

    }
}

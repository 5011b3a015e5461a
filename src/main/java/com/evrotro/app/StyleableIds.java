package com.evrotro.app;
public final class StyleableIds { public static final class Styleable {
    public static final int[] DigitalTextView  = com.koofy.evrotro.R.styleable.DigitalTextView;
    public static final int[] SuperImageButton = com.koofy.evrotro.R.styleable.SuperImageButton;
} }

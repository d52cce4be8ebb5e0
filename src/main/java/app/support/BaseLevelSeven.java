package app.support;

public abstract class BaseLevelSeven extends BaseLevelFive {}

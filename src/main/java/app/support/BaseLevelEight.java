package app.support;

public abstract class BaseLevelEight extends BaseLevelSix {}

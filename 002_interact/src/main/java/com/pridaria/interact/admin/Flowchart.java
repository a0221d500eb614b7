package com.pridaria.interact.admin;

/**
 * A flowchart deployed with an interactive channel. The admin service does not describe
 * flowcharts yet, so this type only marks them.
 */
public interface Flowchart {
}

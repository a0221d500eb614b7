package com.pridaria.interact.admin;

/**
 * A strategy deployed with an interactive channel. The admin service does not describe
 * strategies yet, so this type only marks them.
 */
public interface Strategy {
}

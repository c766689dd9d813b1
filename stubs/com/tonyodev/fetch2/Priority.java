// Stand-in for Fetch2 (com.tonyodev.fetch2): request priority (the replacement ignores it).
package com.tonyodev.fetch2;

public enum Priority { HIGH }

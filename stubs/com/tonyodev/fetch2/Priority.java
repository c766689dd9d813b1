// Stand-in for Fetch2 (com.tonyodev.fetch2): request priority.
package com.tonyodev.fetch2;

public enum Priority { LOW, NORMAL, HIGH }

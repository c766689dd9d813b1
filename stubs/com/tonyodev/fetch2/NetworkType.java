// Stand-in for Fetch2 (com.tonyodev.fetch2): the network a request may use (the replacement uses any).
package com.tonyodev.fetch2;

public enum NetworkType { ALL }

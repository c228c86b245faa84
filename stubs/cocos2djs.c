/* Stand-in for the cocos2d-x engine's native library libcocos2djs.so: jmsg loads it by name, and with no
 * engine here it holds nothing. */

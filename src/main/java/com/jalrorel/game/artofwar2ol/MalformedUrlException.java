/*
 * IOException subtype that UrlConnector throws when its URL string cannot be parsed.
 */
package com.jalrorel.game.artofwar2ol;

import java.io.IOException;

public final class MalformedUrlException extends IOException {	
}

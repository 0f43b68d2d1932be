/*
 * Holds the HTML page templates that AdCreativeViewContentBuilder fills with String.format to
 * build image, text and markup ads, plus a one-pixel tracking image snippet. Each template is
 * assembled once in its own static block and assigned to a final field. The image and text
 * templates take the click URL first and the tracking HTML last. That tracking HTML is built by
 * repeating TRACKING_TEMPLATE once for each non-null tracking URL. Both templates run their layout
 * script at once if mraid is past 'loading', and otherwise on its 'ready' event.
 */
package com.alviro.sdk;

class AdCreativeContentTemplates {
	/**
	 * Format arguments in order are the click URL for mraid.open, the image src and the tracking
	 * HTML. Literal percent signs are written as %% so that String.format emits a single %; a bare
	 * 100% would make the format call throw.
	 */
	public static final String IMAGE_AD_TEMPLATE;

	/**
	 * Takes one argument, the markup itself; because the markup is passed as an argument and not
	 * as the format, any percent signs inside it are copied unchanged.
	 */
	public static final String MARKUP_AD_TEMPLATE;

	/**
	 * Format arguments in order are the click URL, the signature text, the ad text and the
	 * tracking HTML.
	 */
	public static final String TEXT_AD_TEMPLATE;

	/**
	 * Takes one argument, a tracking URL, and gives a 1x1 image whose request goes to that URL.
	 */
	public static final String TRACKING_TEMPLATE =
			"<img src=\"%s\" width=\"1\" height=\"1\" alt=\"\"></img>";

	static {
		String template = "";
		template += "<html>\n";
		template += "    <head>\n";
		template += "        <meta name=\"viewport\" content=\"width=device-width, user-scalable=no\">\n";
		template += "        <style type=\"text/css\">\n";
		template += "            body {\n";
		template += "                margin-left:0px;\n";
		template += "                margin-right:0px;\n";
		template += "                margin-top:0px;\n";
		template += "                margin-bottom:0px;\n";
		template += "                padding:0px;\n";
		template += "                background-color:black;\n";
		template += "                text-align:center;\n";
		template += "                border:none\n";
		template += "            }\n";
		template += "        </style>\n";
		template += "        <script type=\"text/javascript\" src=\"mraid.js\"></script>\n";
		template += "        <script type=\"text/javascript\">\n";
		template += "        function fitWindowAndMaintainRatio(img) {\n";
		template += "            var pos = mraid.getCurrentPosition();\n";
		template += "            var imgWidth = img.naturalWidth;\n";
		template += "            var imgHeight = img.naturalHeight;\n";
		template += "            var winWidth = pos.width;\n";
		template += "            var winHeight = pos.height;\n";
		// Scales the image to the window width if the resulting height fits, and otherwise to the
		// window height. For example, a 320x50 window and a 640x100 image give 320*100/640 = 50,
		// which fits, so width is used; a 300x100 image gives about 106.7, which is more than 50,
		// so height is used.
		template += "            var scaledHeight = (winWidth * imgHeight) / imgWidth;\n";
		template += "            if (scaledHeight <= winHeight) {\n";
		template += "                img.style.width = winWidth;\n";
		template += "                img.style.height = \"auto\";\n";
		template += "            } else {\n";
		template += "                img.style.height = winHeight;\n";
		template += "                img.style.width = \"auto\";\n";
		template += "            }\n";
		template += "        }\n";
		template += "        function layout() {\n";
		template += "            fitWindowAndMaintainRatio(document.getElementById(\"ad\"));\n";
		template += "        }\n";
		template += "        if (mraid.getState() === 'loading') {\n";
		template += "            mraid.addEventListener('ready', layout);\n";
		// Layout is also rerun on sizeChange in both branches, so the image refits whenever the ad
		// is resized.
		template += "            mraid.addEventListener('sizeChange', layout);\n";
		template += "        } else {\n";
		template += "            layout()\n";
		template += "            mraid.addEventListener('sizeChange', layout);\n";
		template += "        }\n";
		template += "        </script>\n";
		template += "    </head>\n";
		template += "    <body>\n";
		// Clicking anywhere in the ad passes the first format argument to mraid.open.
		template += "        <div id=\"container\" style=\"position: relative; width: 100%%; height: 100%%;\" onclick=\"mraid.open('%s')\">\n";
		template += "          <div id=\"image-layer\" style=\"position: absolute; width: 100%%; height: 100%%\">\n";
		template += "\t\t\t<table width=\"100%%\" height=\"100%%\" style=\"border-collapse: collapse;\">\n";
		template += "              <tr>\n";
		template += "                  <td style=\"text-align: center; padding: 0;\">\n";
		template += "                      <img id=\"ad\" src=\"%s\" alt=\"\"></img>\n";
		template += "                  </td>\n";
		template += "              </tr>\n";
		template += "          </table>\n";
		template += "          </div>\n";
		template += "          <div id=\"tracking-layer\" style=\"position: absolute;\">\n";
		template += "            %s\n";
		template += "          </div>\n";
		template += "        </div>\n";
		template += "    </body>\n";
		template += "</html>";
		IMAGE_AD_TEMPLATE = template;
	}

	static {
		String template = "";
		template += "<html>\n";
        template += "    <head>\n";
        template += "    </head>\n";
        template += "    <body>\n";
        template += "        %s\n";
        template += "    </body>\n";
        template += "</html>";
        MARKUP_AD_TEMPLATE = template;
	}

	static {
		String template = "";
		template += "<html>\n";
		template += "<head>\n";
		template += "	<style type=\"text/css\">\n";

		template += "	#container {\n";
		template += "	  background: black;\n";
		template += "	  background: -webkit-gradient(linear, center top, center bottom, color-stop(0, #202020), color-stop(0.25, #000000));\n";
		template += "	}\n";
		template += "\n";
		template += "	#text {\n";
		template += "	  color: #FFF;\n";
		template += "	  font-family: helvetica;\n";
		template += "	}\n";
		template += "\n";
		template += "	#signature {\n";
		template += "	  color: #FFF;\n";
		template += "	  font-family: helvetica;\n";
		template += "	  font-size: 6px;\n";
		template += "	}\n";
		template += "	</style>\n";
		template += "  <script type=\"text/javascript\" src=\"mraid.js\"></script>\n";
		template += "	<script>\n";
		template += "	function layout(){\n";
		template += "	  {\n";
		template += "	    var textNode = document.getElementById('text');\n";
		template += "      var containerNode = document.getElementById('text-layer');\n";
		template += "      var maxWidth = containerNode.offsetWidth;\n";
		template += "      var maxHeight = containerNode.offsetHeight;\n";
		template += "\n";
		// Grows the font from 6px one pixel at a time until the text overflows the text layer in
		// width or height, then steps back one pixel. For example, if 14px is the first size that
		// overflows, 13px is kept; if 6px already overflows, the result is 5px.
		template += "      var fontSize = 5;\n";
		template += "        do {\n";
		template += "          fontSize += 1;\n";
		template += "	        textNode.style.fontSize = fontSize + \"px\";\n";
		template += "	      } while (textNode.offsetWidth <= maxWidth && textNode.offsetHeight <= maxHeight);\n";
		template += "        textNode.style.fontSize = (fontSize - 1) + \"px\";\n";
		template += "    }\n";
		template += "	}\n";
		template += "\n";
		// Unlike the image template, this adds no sizeChange listener, so the font size is fitted
		// only once.
		template += "  if (mraid.getState() === 'loading') {\n";
		template += "    mraid.addEventListener('ready', layout);\n";
		template += "  } else {\n";
		template += "    layout()\n";
		template += "  }\n";
		template += "	</script>\n";
		template += "</head>\n";
		template += "<body style=\"margin: 0;\">\n";
		template += "	<div id=\"container\" style=\"position: relative; width: 100%%; height: 100%%;\" onclick=\"mraid.open('%s')\">\n";
		template += "		<div id=\"signature\" style=\"position: absolute; bottom: 0; right: 2;\">%s</div>\n";
		// Inset 0.75% on each side with overflow hidden; this layer's offset size is the bound
		// that the font loop measures against.
		template += "		<div id=\"text-layer\" style=\"position: absolute; left: 0.75%%; right: 0.75%%; top: 0.75%%; bottom: 0.75%%; overflow: hidden;\">\n";
		template += "			<div style=\"display: table; width: 100%%; height: 100%%;\">\n";
		template += "				<div id=\"text\" style=\"display: table-cell; width: 100%%; height: 100%%; text-align: center; vertical-align: middle;\">%s</div>\n";
		template += "			</div>\n";
		template += "		</div>\n";
		template += "		<div id=\"tracking\" style=\"position: absolute;\">%s</div>\n";
		template += "</body>\n";
		template += "</html>";
		TEXT_AD_TEMPLATE = template;
	}
}

/*
 * Maps a file name to a MIME type string by its extension. A private static table, filled once
 * when the class is initialised, holds bare lowercase extensions as keys and type strings as
 * values. mimeTypeOf rejects a null or empty name, asks extensionOf for the text after the last
 * dot in lowercase, and looks that text up in the table, giving null when it is not a key. Many
 * extensions share one type, and where the table puts a key twice the later value is the one kept.
 */
package com.talrovik.ag.storage.couch.util;

import java.util.HashMap;
import java.util.Map;

public class MimeTypes {
    /**
     * Keyed by extension without the dot. It is written only in the static block below and only
     * read afterwards, by mimeTypeOf. As a HashMap it holds one type per key, and putting an
     * existing key again replaces the earlier value, so the order of the puts below decides the
     * result for any repeated key.
     */
    private static final Map<String, String> mimeTypesByExtension = new HashMap<String, String>();

    static {
        // First entry of the static block, which runs once at class initialisation, before
        // mimeTypeOf or extensionOf can be called. Entries are grouped by top-level type:
        // application, then audio, image, model, message, text, video and two x- types. Keys are
        // bare lowercase extensions, the form extensionOf returns, so a name like data.ez finds
        // this entry.
        mimeTypesByExtension.put("ez","application/andrew-inset");
        mimeTypesByExtension.put("tsp","application/dsptype");
        // spl is put again further down with application/x-futuresplash; that later put replaces
        // this one, so mimeTypeOf("movie.spl") returns application/x-futuresplash, not this value.
        mimeTypesByExtension.put("spl","application/futuresplash");
        mimeTypesByExtension.put("hta","application/hta");
        mimeTypesByExtension.put("hqx","application/mac-binhex40");
        // cpt is put again in the image section as image/x-corelphotopaint, which replaces this
        // value, so a .cpt file resolves to the image type.
        mimeTypesByExtension.put("cpt","application/mac-compactpro");
        mimeTypesByExtension.put("nb","application/mathematica");
        mimeTypesByExtension.put("mdb","application/msaccess");
        mimeTypesByExtension.put("oda","application/oda");
        mimeTypesByExtension.put("ogg","application/ogg");
        // Example: mimeTypeOf("Report.PDF") calls extensionOf, which lowercases the suffix to pdf,
        // and the lookup returns application/pdf.
        mimeTypesByExtension.put("pdf","application/pdf");
        mimeTypesByExtension.put("key","application/pgp-keys");
        mimeTypesByExtension.put("pgp","application/pgp-signature");
        mimeTypesByExtension.put("prf","application/pics-rules");
        mimeTypesByExtension.put("rar","application/rar");
        mimeTypesByExtension.put("rdf","application/rdf+xml");
        mimeTypesByExtension.put("rss","application/rss+xml");
        // Lookup uses only the last suffix, so backup.tar.zip gives extension zip and resolves
        // here.
        mimeTypesByExtension.put("zip","application/zip");
        mimeTypesByExtension.put("json","application/json");
        mimeTypesByExtension.put("gz","application/x-gzip");
        // bz and bz2 are separate keys; extensionOf returns the whole suffix after the last dot,
        // so file.bz2 matches bz2 and never bz.
        mimeTypesByExtension.put("bz","application/x-bzip");
        mimeTypesByExtension.put("bz2","application/x-bzip2");
        mimeTypesByExtension.put("apk","application/vnd.android.package-archive");
        mimeTypesByExtension.put("cdy","application/vnd.cinderella");
        mimeTypesByExtension.put("stl","application/vnd.ms-pki.stl");
        // OpenDocument formats each get their own key, one type per extension; odb through oth run
        // in sequence.
        mimeTypesByExtension.put("odb","application/vnd.oasis.opendocument.database");
        mimeTypesByExtension.put("odf","application/vnd.oasis.opendocument.formula");
        mimeTypesByExtension.put("odg","application/vnd.oasis.opendocument.graphics");
        mimeTypesByExtension.put("otg","application/vnd.oasis.opendocument.graphics-template");
        mimeTypesByExtension.put("odi","application/vnd.oasis.opendocument.image");
        mimeTypesByExtension.put("ods","application/vnd.oasis.opendocument.spreadsheet");
        mimeTypesByExtension.put("ots","application/vnd.oasis.opendocument.spreadsheet-template");
        mimeTypesByExtension.put("odt","application/vnd.oasis.opendocument.text");
        mimeTypesByExtension.put("odm","application/vnd.oasis.opendocument.text-master");
        mimeTypesByExtension.put("ott","application/vnd.oasis.opendocument.text-template");
        mimeTypesByExtension.put("oth","application/vnd.oasis.opendocument.text-web");
        // doc and dot share application/msword; only keys are unique, so a value may appear under
        // any number of them.
        mimeTypesByExtension.put("doc","application/msword");
        mimeTypesByExtension.put("dot","application/msword");
        // docx is its own key, separate from doc, because extensionOf returns the full suffix docx
        // rather than a prefix of it.
        mimeTypesByExtension.put("docx","application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        mimeTypesByExtension.put("dotx","application/vnd.openxmlformats-officedocument.wordprocessingml.template");
        mimeTypesByExtension.put("xls","application/vnd.ms-excel");
        mimeTypesByExtension.put("xlt","application/vnd.ms-excel");
        mimeTypesByExtension.put("xlsx","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        mimeTypesByExtension.put("xltx","application/vnd.openxmlformats-officedocument.spreadsheetml.template");
        // ppt, pot and pps all map to application/vnd.ms-powerpoint, so mimeTypeOf gives the same
        // answer for the three.
        mimeTypesByExtension.put("ppt","application/vnd.ms-powerpoint");
        mimeTypesByExtension.put("pot","application/vnd.ms-powerpoint");
        mimeTypesByExtension.put("pps","application/vnd.ms-powerpoint");
        mimeTypesByExtension.put("pptx","application/vnd.openxmlformats-officedocument.presentationml.presentation");
        mimeTypesByExtension.put("potx","application/vnd.openxmlformats-officedocument.presentationml.template");
        mimeTypesByExtension.put("ppsx","application/vnd.openxmlformats-officedocument.presentationml.slideshow");
        mimeTypesByExtension.put("cod","application/vnd.rim.cod");
        mimeTypesByExtension.put("mmf","application/vnd.smaf");
        mimeTypesByExtension.put("sdc","application/vnd.stardivision.calc");
        mimeTypesByExtension.put("sda","application/vnd.stardivision.draw");
        mimeTypesByExtension.put("sdd","application/vnd.stardivision.impress");
        mimeTypesByExtension.put("sdp","application/vnd.stardivision.impress");
        mimeTypesByExtension.put("smf","application/vnd.stardivision.math");
        mimeTypesByExtension.put("sdw","application/vnd.stardivision.writer");
        mimeTypesByExtension.put("vor","application/vnd.stardivision.writer");
        mimeTypesByExtension.put("sgl","application/vnd.stardivision.writer-global");
        mimeTypesByExtension.put("sxc","application/vnd.sun.xml.calc");
        mimeTypesByExtension.put("stc","application/vnd.sun.xml.calc.template");
        mimeTypesByExtension.put("sxd","application/vnd.sun.xml.draw");
        mimeTypesByExtension.put("std","application/vnd.sun.xml.draw.template");
        mimeTypesByExtension.put("sxi","application/vnd.sun.xml.impress");
        mimeTypesByExtension.put("sti","application/vnd.sun.xml.impress.template");
        mimeTypesByExtension.put("sxm","application/vnd.sun.xml.math");
        mimeTypesByExtension.put("sxw","application/vnd.sun.xml.writer");
        mimeTypesByExtension.put("sxg","application/vnd.sun.xml.writer.global");
        mimeTypesByExtension.put("stw","application/vnd.sun.xml.writer.template");
        mimeTypesByExtension.put("vsd","application/vnd.visio");
        mimeTypesByExtension.put("abw","application/x-abiword");
        mimeTypesByExtension.put("dmg","application/x-apple-diskimage");
        mimeTypesByExtension.put("bcpio","application/x-bcpio");
        mimeTypesByExtension.put("torrent","application/x-bittorrent");
        mimeTypesByExtension.put("cdf","application/x-cdf");
        mimeTypesByExtension.put("vcd","application/x-cdlink");
        mimeTypesByExtension.put("pgn","application/x-chess-pgn");
        mimeTypesByExtension.put("cpio","application/x-cpio");
        // deb and udeb share one type; each must be listed, as nothing strips a leading u from an
        // extension.
        mimeTypesByExtension.put("deb","application/x-debian-package");
        mimeTypesByExtension.put("udeb","application/x-debian-package");
        mimeTypesByExtension.put("dcr","application/x-director");
        mimeTypesByExtension.put("dir","application/x-director");
        mimeTypesByExtension.put("dxr","application/x-director");
        mimeTypesByExtension.put("dms","application/x-dms");
        mimeTypesByExtension.put("wad","application/x-doom");
        mimeTypesByExtension.put("dvi","application/x-dvi");
        mimeTypesByExtension.put("flac","application/x-flac");
        mimeTypesByExtension.put("pfa","application/x-font");
        mimeTypesByExtension.put("pfb","application/x-font");
        mimeTypesByExtension.put("gsf","application/x-font");
        mimeTypesByExtension.put("pcf","application/x-font");
        mimeTypesByExtension.put("pcf.Z","application/x-font");
        mimeTypesByExtension.put("mm","application/x-freemind");
        // Second put of spl; it overwrites application/futuresplash from the top of the block, so
        // this is the type lookups of .spl files get.
        mimeTypesByExtension.put("spl","application/x-futuresplash");
        mimeTypesByExtension.put("gnumeric","application/x-gnumeric");
        mimeTypesByExtension.put("sgf","application/x-go-sgf");
        mimeTypesByExtension.put("gcf","application/x-graphing-calculator");
        mimeTypesByExtension.put("gtar","application/x-gtar");
        // tgz is a single suffix; archive.tar.gz instead resolves by its last part, gz, to
        // application/x-gzip, not to application/x-gtar.
        mimeTypesByExtension.put("tgz","application/x-gtar");
        mimeTypesByExtension.put("taz","application/x-gtar");
        mimeTypesByExtension.put("hdf","application/x-hdf");
        mimeTypesByExtension.put("ica","application/x-ica");
        mimeTypesByExtension.put("ins","application/x-internet-signup");
        mimeTypesByExtension.put("isp","application/x-internet-signup");
        mimeTypesByExtension.put("iii","application/x-iphone");
        mimeTypesByExtension.put("iso","application/x-iso9660-image");
        mimeTypesByExtension.put("jmz","application/x-jmol");
        mimeTypesByExtension.put("chrt","application/x-kchart");
        mimeTypesByExtension.put("kil","application/x-killustrator");
        // skp, skd, skt and skm all map to application/x-koan.
        mimeTypesByExtension.put("skp","application/x-koan");
        mimeTypesByExtension.put("skd","application/x-koan");
        mimeTypesByExtension.put("skt","application/x-koan");
        mimeTypesByExtension.put("skm","application/x-koan");
        mimeTypesByExtension.put("kpr","application/x-kpresenter");
        mimeTypesByExtension.put("kpt","application/x-kpresenter");
        mimeTypesByExtension.put("ksp","application/x-kspread");
        mimeTypesByExtension.put("kwd","application/x-kword");
        mimeTypesByExtension.put("kwt","application/x-kword");
        mimeTypesByExtension.put("latex","application/x-latex");
        mimeTypesByExtension.put("lha","application/x-lha");
        mimeTypesByExtension.put("lzh","application/x-lzh");
        mimeTypesByExtension.put("lzx","application/x-lzx");
        // Six keys, frm through fbdoc, map to application/x-maker.
        mimeTypesByExtension.put("frm","application/x-maker");
        mimeTypesByExtension.put("maker","application/x-maker");
        mimeTypesByExtension.put("frame","application/x-maker");
        mimeTypesByExtension.put("fb","application/x-maker");
        mimeTypesByExtension.put("book","application/x-maker");
        mimeTypesByExtension.put("fbdoc","application/x-maker");
        mimeTypesByExtension.put("mif","application/x-mif");
        mimeTypesByExtension.put("wmd","application/x-ms-wmd");
        mimeTypesByExtension.put("wmz","application/x-ms-wmz");
        mimeTypesByExtension.put("msi","application/x-msi");
        mimeTypesByExtension.put("pac","application/x-ns-proxy-autoconfig");
        mimeTypesByExtension.put("nwc","application/x-nwc");
        // Single-letter keys such as o, t, c, d, h and p match names like main.o, since
        // extensionOf keeps everything after the last dot whatever its length.
        mimeTypesByExtension.put("o","application/x-object");
        mimeTypesByExtension.put("oza","application/x-oz-application");
        mimeTypesByExtension.put("p12","application/x-pkcs12");
        mimeTypesByExtension.put("p7r","application/x-pkcs7-certreqresp");
        mimeTypesByExtension.put("crl","application/x-pkcs7-crl");
        mimeTypesByExtension.put("qtl","application/x-quicktimeplayer");
        mimeTypesByExtension.put("shar","application/x-shar");
        mimeTypesByExtension.put("swf","application/x-shockwave-flash");
        mimeTypesByExtension.put("sit","application/x-stuffit");
        mimeTypesByExtension.put("sv4cpio","application/x-sv4cpio");
        mimeTypesByExtension.put("sv4crc","application/x-sv4crc");
        // Example: mimeTypeOf("dist.tar") gives extension tar and so application/x-tar.
        mimeTypesByExtension.put("tar","application/x-tar");
        mimeTypesByExtension.put("texinfo","application/x-texinfo");
        mimeTypesByExtension.put("texi","application/x-texinfo");
        mimeTypesByExtension.put("t","application/x-troff");
        mimeTypesByExtension.put("roff","application/x-troff");
        mimeTypesByExtension.put("man","application/x-troff-man");
        mimeTypesByExtension.put("ustar","application/x-ustar");
        mimeTypesByExtension.put("src","application/x-wais-source");
        mimeTypesByExtension.put("wz","application/x-wingz");
        // Keys may be whole words such as webarchive; extensionOf places no limit on the length of
        // the suffix it returns.
        mimeTypesByExtension.put("webarchive","application/x-webarchive");
        // crt is put twice in a row; the put on the next line wins, so mimeTypeOf("server.crt")
        // returns application/x-x509-user-cert.
        mimeTypesByExtension.put("crt","application/x-x509-ca-cert");
        // Overwrites the ca-cert value just put for crt.
        mimeTypesByExtension.put("crt","application/x-x509-user-cert");
        mimeTypesByExtension.put("xcf","application/x-xcf");
        mimeTypesByExtension.put("fig","application/x-xfig");
        mimeTypesByExtension.put("xhtml","application/xhtml+xml");
        // 3gpp is put again under video; that later put wins, so a .3gpp file maps to video/3gpp,
        // not audio/3gpp.
        mimeTypesByExtension.put("3gpp","audio/3gpp");
        mimeTypesByExtension.put("snd","audio/basic");
        mimeTypesByExtension.put("mid","audio/midi");
        mimeTypesByExtension.put("midi","audio/midi");
        mimeTypesByExtension.put("kar","audio/midi");
        mimeTypesByExtension.put("mpga","audio/mpeg");
        mimeTypesByExtension.put("mpega","audio/mpeg");
        mimeTypesByExtension.put("mp2","audio/mpeg");
        mimeTypesByExtension.put("mp3","audio/mpeg");
        mimeTypesByExtension.put("m4a","audio/mpeg");
        // m3u is put again as audio/x-mpegurl further down, which replaces this value.
        mimeTypesByExtension.put("m3u","audio/mpegurl");
        mimeTypesByExtension.put("sid","audio/prs.sid");
        mimeTypesByExtension.put("aif","audio/x-aiff");
        mimeTypesByExtension.put("aiff","audio/x-aiff");
        mimeTypesByExtension.put("aifc","audio/x-aiff");
        mimeTypesByExtension.put("gsm","audio/x-gsm");
        // Second m3u entry; it overwrites audio/mpegurl, so playlist.m3u yields audio/x-mpegurl.
        mimeTypesByExtension.put("m3u","audio/x-mpegurl");
        mimeTypesByExtension.put("wma","audio/x-ms-wma");
        mimeTypesByExtension.put("wax","audio/x-ms-wax");
        // ra is put again a few lines down as audio/x-realaudio; that later value is the one kept.
        mimeTypesByExtension.put("ra","audio/x-pn-realaudio");
        mimeTypesByExtension.put("rm","audio/x-pn-realaudio");
        mimeTypesByExtension.put("ram","audio/x-pn-realaudio");
        // Overwrites audio/x-pn-realaudio for ra only; rm and ram keep audio/x-pn-realaudio.
        mimeTypesByExtension.put("ra","audio/x-realaudio");
        mimeTypesByExtension.put("pls","audio/x-scpls");
        mimeTypesByExtension.put("sd2","audio/x-sd2");
        mimeTypesByExtension.put("wav","audio/x-wav");
        // bmp is put again below as image/x-ms-bmp, so this value does not survive initialisation.
        mimeTypesByExtension.put("bmp","image/bmp");
        mimeTypesByExtension.put("gif","image/gif");
        mimeTypesByExtension.put("cur","image/ico");
        // ico is overwritten below by image/x-icon; cur keeps image/ico because it is put only
        // once.
        mimeTypesByExtension.put("ico","image/ico");
        mimeTypesByExtension.put("ief","image/ief");
        mimeTypesByExtension.put("jpeg","image/jpeg");
        // Example: mimeTypeOf("Photo.JPG") lowercases the suffix to jpg and returns image/jpeg;
        // jpeg and jpe give the same type.
        mimeTypesByExtension.put("jpg","image/jpeg");
        mimeTypesByExtension.put("jpe","image/jpeg");
        mimeTypesByExtension.put("pcx","image/pcx");
        mimeTypesByExtension.put("png","image/png");
        mimeTypesByExtension.put("svg","image/svg+xml");
        // svgz maps to the same type as svg.
        mimeTypesByExtension.put("svgz","image/svg+xml");
        mimeTypesByExtension.put("tiff","image/tiff");
        mimeTypesByExtension.put("tif","image/tiff");
        mimeTypesByExtension.put("djvu","image/vnd.djvu");
        mimeTypesByExtension.put("djv","image/vnd.djvu");
        mimeTypesByExtension.put("wbmp","image/vnd.wap.wbmp");
        mimeTypesByExtension.put("ras","image/x-cmu-raster");
        mimeTypesByExtension.put("cdr","image/x-coreldraw");
        mimeTypesByExtension.put("pat","image/x-coreldrawpattern");
        mimeTypesByExtension.put("cdt","image/x-coreldrawtemplate");
        // Replaces the application/mac-compactpro entry for cpt put earlier; this is the value
        // mimeTypeOf returns for .cpt.
        mimeTypesByExtension.put("cpt","image/x-corelphotopaint");
        // Second ico put, replacing image/ico; mimeTypeOf("favicon.ico") gives image/x-icon.
        mimeTypesByExtension.put("ico","image/x-icon");
        mimeTypesByExtension.put("art","image/x-jg");
        mimeTypesByExtension.put("jng","image/x-jng");
        // Replaces image/bmp for bmp, so a .bmp file resolves to image/x-ms-bmp.
        mimeTypesByExtension.put("bmp","image/x-ms-bmp");
        mimeTypesByExtension.put("psd","image/x-photoshop");
        mimeTypesByExtension.put("pnm","image/x-portable-anymap");
        mimeTypesByExtension.put("pbm","image/x-portable-bitmap");
        mimeTypesByExtension.put("pgm","image/x-portable-graymap");
        mimeTypesByExtension.put("ppm","image/x-portable-pixmap");
        mimeTypesByExtension.put("rgb","image/x-rgb");
        mimeTypesByExtension.put("xbm","image/x-xbitmap");
        mimeTypesByExtension.put("xpm","image/x-xpixmap");
        mimeTypesByExtension.put("xwd","image/x-xwindowdump");
        mimeTypesByExtension.put("igs","model/iges");
        mimeTypesByExtension.put("iges","model/iges");
        mimeTypesByExtension.put("msh","model/mesh");
        mimeTypesByExtension.put("mesh","model/mesh");
        mimeTypesByExtension.put("silo","model/mesh");
        // Example: mimeTypeOf("note.eml") returns message/rfc822.
        mimeTypesByExtension.put("eml","message/rfc822");
        mimeTypesByExtension.put("ics","text/calendar");
        mimeTypesByExtension.put("icz","text/calendar");
        mimeTypesByExtension.put("csv","text/csv");
        mimeTypesByExtension.put("css","text/css");
        mimeTypesByExtension.put("htm","text/html");
        // htm and html both give text/html.
        mimeTypesByExtension.put("html","text/html");
        // Keys need not be letters: call.323 gives extension 323 and so text/h323.
        mimeTypesByExtension.put("323","text/h323");
        mimeTypesByExtension.put("uls","text/iuls");
        mimeTypesByExtension.put("mml","text/mathml");
        mimeTypesByExtension.put("txt","text/plain");
        mimeTypesByExtension.put("asc","text/plain");
        mimeTypesByExtension.put("text","text/plain");
        mimeTypesByExtension.put("diff","text/plain");
        mimeTypesByExtension.put("po","text/plain");
        mimeTypesByExtension.put("rtx","text/richtext");
        mimeTypesByExtension.put("rtf","text/rtf");
        // ts maps to text/texmacs; the table holds one entry per key, so every .ts name gets this
        // type.
        mimeTypesByExtension.put("ts","text/texmacs");
        mimeTypesByExtension.put("phps","text/text");
        mimeTypesByExtension.put("tsv","text/tab-separated-values");
        mimeTypesByExtension.put("xml","text/xml");
        mimeTypesByExtension.put("bib","text/x-bibtex");
        mimeTypesByExtension.put("boo","text/x-boo");
        // extensionOf does no character filtering, so foo.h++ yields h++ and matches here; c++
        // below works the same way.
        mimeTypesByExtension.put("h++","text/x-c++hdr");
        mimeTypesByExtension.put("hpp","text/x-c++hdr");
        mimeTypesByExtension.put("hxx","text/x-c++hdr");
        mimeTypesByExtension.put("hh","text/x-c++hdr");
        mimeTypesByExtension.put("c++","text/x-c++src");
        mimeTypesByExtension.put("cpp","text/x-c++src");
        mimeTypesByExtension.put("cxx","text/x-c++src");
        mimeTypesByExtension.put("h","text/x-chdr");
        mimeTypesByExtension.put("htc","text/x-component");
        mimeTypesByExtension.put("csh","text/x-csh");
        mimeTypesByExtension.put("c","text/x-csrc");
        mimeTypesByExtension.put("d","text/x-dsrc");
        mimeTypesByExtension.put("hs","text/x-haskell");
        // Example: mimeTypeOf("Main.java") gives extension java and so text/x-java.
        mimeTypesByExtension.put("java","text/x-java");
        mimeTypesByExtension.put("lhs","text/x-literate-haskell");
        mimeTypesByExtension.put("moc","text/x-moc");
        mimeTypesByExtension.put("p","text/x-pascal");
        mimeTypesByExtension.put("pas","text/x-pascal");
        mimeTypesByExtension.put("gcd","text/x-pcs-gcd");
        mimeTypesByExtension.put("etx","text/x-setext");
        mimeTypesByExtension.put("tcl","text/x-tcl");
        mimeTypesByExtension.put("tex","text/x-tex");
        mimeTypesByExtension.put("ltx","text/x-tex");
        mimeTypesByExtension.put("sty","text/x-tex");
        mimeTypesByExtension.put("cls","text/x-tex");
        mimeTypesByExtension.put("vcs","text/x-vcalendar");
        mimeTypesByExtension.put("vcf","text/x-vcard");
        // Replaces audio/3gpp, put earlier for the same key.
        mimeTypesByExtension.put("3gpp","video/3gpp");
        mimeTypesByExtension.put("3gp","video/3gpp");
        mimeTypesByExtension.put("3g2","video/3gpp");
        mimeTypesByExtension.put("dl","video/dl");
        mimeTypesByExtension.put("dif","video/dv");
        mimeTypesByExtension.put("dv","video/dv");
        mimeTypesByExtension.put("fli","video/fli");
        mimeTypesByExtension.put("m4v","video/m4v");
        mimeTypesByExtension.put("mpeg","video/mpeg");
        mimeTypesByExtension.put("mpg","video/mpeg");
        mimeTypesByExtension.put("mpe","video/mpeg");
        mimeTypesByExtension.put("mp4","video/mp4");
        mimeTypesByExtension.put("VOB","video/mpeg");
        mimeTypesByExtension.put("qt","video/quicktime");
        mimeTypesByExtension.put("mov","video/quicktime");
        mimeTypesByExtension.put("mxu","video/vnd.mpegurl");
        mimeTypesByExtension.put("lsf","video/x-la-asf");
        mimeTypesByExtension.put("lsx","video/x-la-asf");
        mimeTypesByExtension.put("mng","video/x-mng");
        mimeTypesByExtension.put("asf","video/x-ms-asf");
        mimeTypesByExtension.put("asx","video/x-ms-asf");
        mimeTypesByExtension.put("wm","video/x-ms-wm");
        mimeTypesByExtension.put("wmv","video/x-ms-wmv");
        mimeTypesByExtension.put("wmx","video/x-ms-wmx");
        mimeTypesByExtension.put("wvx","video/x-ms-wvx");
        mimeTypesByExtension.put("avi","video/x-msvideo");
        mimeTypesByExtension.put("movie","video/x-sgi-movie");
        mimeTypesByExtension.put("ice","x-conference/x-cooltalk");
        // Last entry; after this the table is complete and only read.
        mimeTypesByExtension.put("sisx","x-epoc/x-sisx-app");
    }

    /**
     * Returns null when the extension is not a key, including names with no dot: README gives
     * extension "" and so null. A null or empty name throws IllegalArgumentException before
     * extensionOf is reached.
     */
    public static String mimeTypeOf(String fileName) {
        // Checked here because extensionOf dereferences the name and would throw
        // NullPointerException on null.
        if ((fileName == null) || (fileName.isEmpty()))
          throw new IllegalArgumentException("fileName is null or empty");
        else
          return mimeTypesByExtension.get(extensionOf(fileName));
    }

    /**
     * Returns the lowercased text after the last dot, so a.b.Tar gives tar. It returns "" when
     * there is no dot or the only dot is the first character, and a trailing dot, as in name.,
     * also gives "" because nothing follows it. Unlike mimeTypeOf it does not check for null.
     */
    public static String extensionOf(String fileName) {
        int extensionStart = fileName.lastIndexOf('.');
        // Index 0 is excluded so a leading dot, as in .profile, is not taken as an extension
        // start; -1 means there is no dot at all.
        if (extensionStart > 0) {
            // Lowercased so JPG and jpg both find the lowercase keys in the table.
            return fileName.substring(extensionStart + 1).toLowerCase();
        } else
            return "";
    }
}

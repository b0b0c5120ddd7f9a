/*
 * Parses an HLS M3U8 manifest into a list of entries, rewrites every referenced URI through a
 * UriMapper, and serializes the result back to text. parse first turns each tag line into a
 * PlaylistEntry, attaching a directly following non-tag line as its URI, then walks the entries to
 * resolve each URI against the manifest's original address, map it as a child, attach
 * HlsUriProperties and store the mapped address. toBytes then writes the header, each entry's
 * possibly rewritten line and its mapped segment URI. The Tag and Attribute enums give
 * case-insensitive lookup of tag and attribute names.
 */
package com.rensarix.media.hls;

import au.com.bytecode.opencsv.CSVParser;

import com.rensarix.logging.LoggerFactory;
import com.rensarix.media.ManifestSource;
import com.rensarix.proxy.amp.MappedUri;
import com.rensarix.proxy.amp.UriMapper;
import com.rensarix.proxy.amp.UriProperties.ResourceKind;
import com.rensarix.utils.d.MappingError;
import com.rensarix.utils.d.RegexMatcher;
import com.rensarix.utils.url.Url;

import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class M3U8Playlist implements ManifestSource {

    
	/**
	 * Whole-string match with DOTALL, so content qualifies when it begins with #EXTM3U whatever
	 * follows on later lines.
	 */
	private static final MappingError headerPattern = MappingError.compile(
		"^\\#EXTM3U.*$", Pattern.DOTALL);
	
    /**
     * Group 1 is the tag name after the hash, group 2 the rest of the line after an optional colon
     * and one optional whitespace; e.g. '#EXTINF:10.0,' gives 'EXTINF' and '10.0,'.
     */
    private static final MappingError tagPattern = MappingError.compile("^\\#([a-zA-Z0-9-]+)\\:?\\s?(.*)");

    static {
        // Compiled once without keeping the result
        MappingError.compile("(?<=URI\\=\\\")(?<URI>.*)(?=\\\")", Pattern.CASE_INSENSITIVE);
    }

    /**
     * The lookbehind and lookahead keep the URI= prefix and the closing quote out of the match, so
     * the match is just the quoted value and replacing it leaves the quotes in place; the lazy
     * quantifier stops at the first closing quote.
     */
    private static final MappingError uriPattern = MappingError.compile("(?<=URI\\=\\\")(?<URI>.*?)(?=\\\")", Pattern.CASE_INSENSITIVE);

    /**
     * Shared by all parse calls; splits EXT-X-STREAM-INF attribute lists on commas while keeping
     * commas inside quoted values with their field.
     */
    private static CSVParser csvParser = new CSVParser();

    /**
     * Entries in manifest order; toBytes writes them in this order and getMediaSequence scans
     * them.
     */
    private List<PlaylistEntry> entries = new ArrayList<PlaylistEntry>();

    /**
     * Returns the value of the first EXT-X-MEDIA-SEQUENCE entry as an int, or -1 when there is
     * none; a non-numeric value makes Integer.valueOf throw NumberFormatException.
     */
    public final int getMediaSequence(){
        Tag tag = Tag.EXT_X_MEDIA_SEQUENCE;
        List<PlaylistEntry> result = new ArrayList<PlaylistEntry>();
        for(PlaylistEntry e : this.entries){
            if(e.getTag().equals(tag)){
                result.add(e);
            }
        }
        if(result.size() > 0){
            return Integer.valueOf(result.get(0).getValue());
        }
        return -1;
    }


    /**
     * Returns true if the input string starts with an M3U8 header tag
     */
    public static boolean isM3U8Header(String content) {
    	RegexMatcher matcher = headerPattern.matcher(content);
        return (matcher.matches());
    }

    @Override
    public final byte[] toBytes() {
    	// The header is written here because parse never stores an EXTM3U entry.
    	StringBuilder s = new StringBuilder();
    	s.append("#EXTM3U\r\n");
    	PlaylistEntry entry; 
    	for(int i=0, len=this.entries.size();i<len;i++){
    		entry = entries.get(i);
    		// Each line is written as stored, so the EXT-X-KEY, EXT-X-MEDIA and
    		// EXT-X-I-FRAME-STREAM-INF lines carry mapped URIs, while unrecognized tags pass
    		// through unchanged.
    		s.append(String.format("%s\r\n",entries.get(i).getLine()));
            if(entry.getSegmentUri() != null){
                // The mapped URI takes the place of the original URI line that parse consumed
                // after this tag.
                s.append(String.format("%s\r\n", entry.getSegmentUri().toString()));
            }
    	}
        // getBytes without a charset uses the platform default encoding.
        return s.toString().getBytes();
    }

    @Override
    public final void clear() {
        if(entries != null){
            entries.clear();
        }
    }

    
    /**
     * uriLink must have an original URI to resolve relative references against. Any exception is
     * logged and rethrown, and nothing here undoes child mappings made before the failure.
     */
    public static M3U8Playlist parse(MappedUri uriLink, UriMapper mapper, String manifestContent) throws Exception {
    	final LoggerFactory.Logger logger = LoggerFactory.getLogger(M3U8Playlist.class.getName());
        
        M3U8Playlist playlist = new M3U8Playlist();
        
        try {

            // Splits on LF or CRLF; a lone CR is not a separator.
            final String[] manifestLines = manifestContent.split("(\\n|\\r\\n)");

            for (int i = 0; i < manifestLines.length; i++) {
                String line = manifestLines[i];

                if (line.isEmpty())
                    continue;

                RegexMatcher matcher = tagPattern.matcher(line);

                // Non-tag lines reach here only when no tag line directly precedes them, because
                // URI lines are consumed with their tag, and such lines are dropped.
                if (!matcher.matches() || matcher.groupCount() != 2)
                    continue;

                // Get the content of the first "( )" set
                String tagname = matcher.group(1);
                // Lookup ignores letter case and returns null for names not in Tag.
                Tag tag = Tag.fromName(tagname);

                // Don't process the header, it is just a marker
                if (tag == Tag.EXTM3U)
                    continue;

                // Unknown tags are kept as NOT_IMPLEMENTED entries, so toBytes still writes their
                // line unchanged.
                if (tag == null) {
                    logger.error(String.format("M3U8 ERROR: Illegally formatted M3U8 document.  Tag '%s' not implemented. (%s)  !!!!",
                            tagname, line));
                    tag = Tag.NOT_IMPLEMENTED;
                }

                PlaylistEntry entry = new PlaylistEntry();
                entry.setLine(line);
                // The trimmed text after the tag name, e.g. '10.0,title' for '#EXTINF:10.0,title'.
                String tagvalue = matcher.group(2).trim();

                switch (tag) {

                	case EXT_X_STREAM_INF: {
             	
					     // e.g. 'BANDWIDTH=1280000,RESOLUTION=640x360' becomes the fields
					     // 'BANDWIDTH=1280000' and 'RESOLUTION=640x360'.
					     String[] properties = csvParser.parseLine(tagvalue);
			             String[] pair = null;
       
			                for (String prop : properties) {
				            	pair = prop.split("\\=");
				            	// Each attribute must split on '=' into exactly one name and one
				            	// value. An attribute name not listed in Attribute is skipped; the
				            	// line itself is written out unchanged.
				            	if (pair.length != 2) { 
				            		// A value containing '=' also lands here; the outer catch logs
				            		// and rethrows, so parse returns no playlist.
				            		throw new IllegalStateException(String.format("Expected attribute/value not found for attribute '%s'", tag.toString()));
				            	}

				            	Attribute attribute = Attribute.fromName(pair[0].trim());
				            	if (attribute == null) { 
				            		continue;
				            	}

				            	// LinkedHashMap keeps attribute order; a repeated attribute name
				            	// keeps its last value.
				            	entry.getAttributes().put(attribute, pair[1].trim());
				            }
                        break;
                    }

                    case EXTINF:
                    {
                        String[] parts = tagvalue.split("\\,");
                        // Only the text before the first comma is kept, e.g. '9.009,Title' stores
                        // '9.009'; the rewrite loop later parses it as a float.
                        entry.setDuration(parts[0].trim());

                        break;
                    }

                    case EXT_X_MEDIA_SEQUENCE: {
                    // Kept as raw text; getMediaSequence converts it to an int.
                    entry.setValue(tagvalue);
                    break;
                    }

                    case EXT_X_TARGETDURATION: {
                        entry.setValue(tagvalue);
                        break;
                    }
                    case EXT_X_KEY:{
                    	// The stored line, not this value, is what the rewrite loop edits to map
                    	// the key URI.
                    	entry.setValue(tagvalue);
                    	break;
                    }

                    default:
                        break;
                }

                // Last line of the manifest: no following line can be a URI, so the entry is
                // stored and the loop ends.
                if (i + 1 > manifestLines.length - 1) {
                	entry.setTag(tag);
                	playlist.entries.add(entry);
                    break;
                }

                // Trimmed before testing, so an indented URI line is still recognized.
                String nextLine = manifestLines[i + 1].trim();
                // A following tag line or blank line means this tag has no URI of its own.
                if (nextLine.startsWith("#") || nextLine.isEmpty()) {
                	// The next line is not a URI 
                	entry.setTag(tag);
                	playlist.entries.add(entry);
                	continue;
                } 
                
                // This next line is a URI
                entry.setUri(new Url(nextLine));
                entry.setTag(tag);
                playlist.entries.add(entry);
                // Skips the consumed URI line so it is not read again; any tag, not only EXTINF or
                // EXT-X-STREAM-INF, takes a directly following non-tag line as its URI.
                ++i;
            }
            
            // Clean up and tag the uriLink
            logger.debug("Begin url rewrites");
        	// Declared outside the loop, so a BANDWIDTH value applies to its own entry and to
        	// every later entry until another BANDWIDTH appears; entries before any BANDWIDTH get
        	// 0, for which HlsUriProperties.getSize looks up an ancestor.
        	long bandwidth = 0;
            Stopwatch stopWatch = Stopwatch.createStarted();
            Map<String,MappedUri> childUris = new HashMap<String,MappedUri>();
            
            // Add and remap all childs of uri link
            for(PlaylistEntry entry : playlist.entries){
                stopWatch.elapsed(TimeUnit.MILLISECONDS);
                if (entry.getAttributes().containsKey(Attribute.BANDWIDTH)) {
	            	// A non-numeric BANDWIDTH throws NumberFormatException, which the outer catch
	            	// logs and rethrows.
	            	bandwidth = Long.parseLong(entry.getAttributes().get(Attribute.BANDWIDTH));
                }
                stopWatch.elapsed(TimeUnit.MILLISECONDS);
                // Entries without an EXTINF duration get 0; e.g. '9.009' becomes 9.009f.
                float duration = (entry.getDuration() != null) ? Float.parseFloat(entry.getDuration()) : 0;

                if (entry.getUri() != null){
                    stopWatch.elapsed(TimeUnit.MILLISECONDS);
                    // Relative segment paths are resolved against the manifest's original address
                    // before mapping.
                    Url childUri = uriLink.getOriginalUri().resolve(entry.getUri());
                    stopWatch.elapsed(TimeUnit.MILLISECONDS);
                    stopWatch.elapsed(TimeUnit.MILLISECONDS);
                    stopWatch.elapsed(TimeUnit.MILLISECONDS);
                    stopWatch.elapsed(TimeUnit.MILLISECONDS);
                    MappedUri childUrl = mapper.mapChild(uriLink, childUri);

                    // Properties are created only for a child still marked VIRGIN_PROPERTIES; a
                    // child that already has properties keeps them, including their bitrate and
                    // duration.
                    if(childUrl.getProperties().getTypes().contains(ResourceKind.VIRGIN_PROPERTIES)){
                        HlsUriProperties props = new HlsUriProperties(childUrl);
                        props.setBitrate(bandwidth);
                        props.setDuration(duration);
                        // Every URI entry is marked as carrying both audio and video; a variant
                        // playlist from EXT-X-STREAM-INF is then marked MANIFEST, and anything
                        // else CHUNK.
                        props.getTypes().addAll(Arrays.asList(ResourceKind.AUDIO, ResourceKind.VIDEO));
                        if(entry.getTag().equals(Tag.EXT_X_STREAM_INF)){
                            props.getTypes().add(ResourceKind.MANIFEST);
                        } else {
                            props.getTypes().add(ResourceKind.CHUNK);
                        }
                        childUrl.setProperties(props);
                    }

                    stopWatch.elapsed(TimeUnit.MILLISECONDS);
                    // toBytes writes this mapped address in place of the original URI line.
                    entry.setSegmentUri(childUrl.getMappedUri());
                }

                // key types have this reference
                if(entry.getTag() == Tag.EXT_X_KEY){
                    // The key URI sits inside the tag line, so the line itself is rewritten with
                    // the mapped address replacing the quoted value.
                    RegexMatcher matcher = uriPattern.matcher(entry.getLine());
                    if(matcher.find()){
                        String key = matcher.groupByName("URI");
                        MappedUri childUrl = mapper.mapChild(uriLink, uriLink.getOriginalUri().resolve(new Url(key)));
                        // Unlike segment children, key, media and I-frame children always get
                        // fresh HlsUriProperties, with no bitrate, duration or kinds set.
                        childUrl.setProperties(new HlsUriProperties(childUrl));
                        matcher.reset();
                        entry.setLine(matcher.replaceAll(childUrl.getMappedUri().toString()));
                    } else {
                        // A key line without a quoted URI attribute, such as METHOD=NONE, is left
                        // unchanged.
                        LoggerFactory.getLogger(M3U8Playlist.class.getName()).warn("Found EXT-X-KEY entry but could not locate URI");
                    }
                   continue;
                }

                if (entry.getTag() == Tag.EXT_X_MEDIA) {
                    // EXT-X-MEDIA renditions name their playlist through a URI attribute and are
                    // rewritten the same way as keys.
                    RegexMatcher matcher = uriPattern.matcher(entry.getLine());
                    if(matcher.find()){
                        String key = matcher.groupByName("URI");
                        MappedUri childUrl = mapper.mapChild(uriLink, uriLink.getOriginalUri().resolve(new Url(key)));
                        childUrl.setProperties(new HlsUriProperties(childUrl));

                        matcher.reset();
                        entry.setLine(matcher.replaceAll(childUrl.getMappedUri().toString()));
                    } else {
                        LoggerFactory.getLogger(M3U8Playlist.class.getName()).warn("Found X-MEDIA entry but could not locate URI");
                    }
                    continue;
                }

                if (entry.getTag() == Tag.EXT_X_I_FRAME_STREAM_INF) {
                    // I-frame playlists are likewise named through a URI attribute in the tag
                    // line, never by a following line.
                    RegexMatcher matcher = uriPattern.matcher(entry.getLine());
                    if(matcher.find()){
                        String key = matcher.groupByName("URI");
                        MappedUri childUrl = mapper.mapChild(uriLink, uriLink.getOriginalUri().resolve(new Url(key)));
                        childUrl.setProperties(new HlsUriProperties(childUrl));

                        matcher.reset();
                        entry.setLine(matcher.replaceAll(childUrl.getMappedUri().toString()));
                    } else {
                        LoggerFactory.getLogger(M3U8Playlist.class.getName()).warn("Found X-I-FRAME-STREAM-INF entry but could not locate URI");
                    }
                    continue;
                }
            }


            // The manifest's own node gets HlsUriProperties when it has none or only virgin ones;
            // existing properties are kept, and MANIFEST is added either way.
            if(uriLink.getProperties() == null || uriLink.getProperties().getTypes().contains(ResourceKind.VIRGIN_PROPERTIES)){
                uriLink.setProperties(new HlsUriProperties(uriLink));
            }
            uriLink.getProperties().getTypes().add(ResourceKind.MANIFEST);
        } catch(Exception ex) {
            LoggerFactory.getLogger(M3U8Playlist.class.getName()).error(ex.getMessage(), ex);
            // Rethrown unchanged, so callers see the original exception after it is logged; the
            // closing debug message is then skipped.
            throw ex;
        }
		
        logger.debug("Done url rewrites");
        return playlist;
    }

    /**
     * One tag line of the manifest with what parse extracted from it: the tag, the raw and
     * possibly rewritten line, the original URI from the next line, the mapped segment URI, and
     * the tag-specific value, duration or attributes.
     */
    public static final class PlaylistEntry {
        private Tag tag;
        private Url uri;
        private String value;
        private String duration;
        private Map<Attribute, String> attributes;
        private String line;
        /**
         * Set only for entries that had a URI line; toBytes writes it after the line when
         * non-null.
         */
        private Url segmentUri = null;/*!< mapped segment uri */

        public PlaylistEntry(){
            this.attributes = new LinkedHashMap<Attribute, String>();
        }

        public final Tag getTag(){
            return this.tag;
        }

        public final void setTag(Tag tag){
            this.tag = tag;
        }

        public final Map<Attribute, String> getAttributes() {
            return this.attributes;
        }

        public final Url getUri(){
            return this.uri;
        }

        public final void setUri(Url uri){
            this.uri = uri;
        }

        public final void setValue(String value){
            this.value = value;
        }

        public final String getValue(){
            return this.value;
        }

        public final void setDuration(String val){
            this.duration = val;
        }

        public final String getDuration(){
            return this.duration;
        }

        public final String getLine() {
            return line;
        }

        public final void setLine(String line) {
            this.line = line;
        }

        public final Url getSegmentUri() {
            return segmentUri;
        }

        public final void setSegmentUri(Url segmentUri) {
            this.segmentUri = segmentUri;
        }
    }
    
    /**
     * The EXT-X-STREAM-INF attributes that parse keeps; other names are skipped.
     */
    public enum Attribute{
    	PROGRAM_ID(1,"PROGRAM-ID"),
    	BANDWIDTH(2,"BANDWIDTH"),
    	CODECS(3,"CODECS"),
    	RESOLUTION(4,"RESOLUTION"),
    	SUBTITLES(5,"SUBTITLES"),
    	AUDIO(6,"AUDIO"),
    	TIME_OFFSET(7,"TIME-OFFSET");
    	
    	// Do forward lookup (the fast way without iterating)
    	private static final Map<String,Attribute> _lookup = new HashMap<String,Attribute>();
    	
    	static {
    		// Keys are the upper-cased display names, e.g. 'PROGRAM-ID', so fromName needs the
    		// hyphenated form; 'program-id' matches but 'PROGRAM_ID' does not.
    		for (Attribute a : Attribute.values()) {
    			_lookup.put(a.toString().toUpperCase(), a);
    		}
    	}
    	
    	private String displayName;
    	
    	private Attribute(int id, String displayName){
    		this.displayName = displayName;
    	}
    	
    	public final static Attribute fromName(String name){
    		// Returns null for unknown names; name must be non-null.
    		return _lookup.get(name.toUpperCase());
    	}
    	
    	/**
    	 * The display name returned here is also the lookup key.
    	 */
    	public final String toString(){
    		return this.displayName;
    	}
    }
    
    
    /**
     * Recognized M3U8 tags, each holding its name as written after the hash.
     */
    public enum Tag {
        /**
         * Error tag if there are no other tag matches 
         */
        NOT_IMPLEMENTED(0,"---NOTIMPLEMENTED---"),

    	/**
    	 *  This tag indicates that the file is an Extended M3U Playlist file.
    	 */
    	EXTM3U(1,"EXTM3U"),
    
    	/*
    	 * This tag indicates that the next line contains a media file URI.
    	 */
    	EXT_X_STREAM_INF(2,"EXT-X-STREAM-INF"),
    
    	/**
    	 * This indicates the duration target for each segment
    	 */
    	EXT_X_TARGETDURATION(3,"EXT-X-TARGETDURATION"),
        
        /**
         * The seq number of the first segment of the play list 
         */
        EXT_X_MEDIA_SEQUENCE(4,"EXT-X-MEDIA-SEQUENCE"),
        
        /**
         * This tag indicates duration of the segment
         */
        EXTINF(5,"EXTINF"),
        
        /**
         * This tags indicates the the segment is final in the sequence
         */
        EXT_X_ENDLIST(6,"EXT-X-ENDLIST"),
        
        /**
         * This tags indicates whether segments can be cached on the client
         */
        EXT_X_ALLOW_CACHE(7,"EXT-X-ALLOW-CACHE"),
        
        /**
         * This indicates the protocol version proper to the manifest
         */
        EXT_X_VERSION(8,"EXT-X-VERSION"),
        
        /**
         * The media file contains multiple media tracks
         */
        EXT_X_MEDIA(9,"EXT-X-MEDIA"),

        /**
         * At this point in time, we acknowledge the existence of the following tag(s)
         * but we'll just pass it along
         */
        EXT_X_I_FRAME_STREAM_INF(10, "EXT-X-I-FRAME-STREAM-INF"),

        /**
         * parse stores no value for this tag or the next ones without a case, and their lines are
         * written back unchanged.
         */
        EXT_X_PLAYLIST_TYPE(11, "EXT-X-PLAYLIST-TYPE"),

        /**
         * When this tag sits between EXTINF and its segment URI, parse attaches the URI to this
         * entry, which has no duration and so gets 0.
         */
        EXT_X_BYTERANGE(12, "EXT-X-BYTERANGE"),

        EXT_X_START(13, "EXT-X-START"),
        
        EXT_X_KEY(14, "EXT-X-KEY"), 
        
        EXT_X_PROGRAM_DATE_TIME(15, "EXT-X-PROGRAM-DATE-TIME");

       
        /**
         * Keyed by the upper-cased tag name, e.g. 'EXT-X-STREAM-INF', so fromName matches any
         * letter case.
         */
        private static final Map<String,Tag> tagsByName = new HashMap<String,Tag>();
    	static {
    		for (Tag tag : Tag.getValues()) {
    			tagsByName.put(tag.toString().toUpperCase(), tag);
    		}
    	}

        private String tagName;

        public static Tag[] getValues(){
        	return Tag.values().clone();
        }

        private Tag(int id, String tagName){
            this.tagName = tagName;
        }
        
        public final static Tag fromName(String name){
            // Returns null for names not listed here; parse turns that into NOT_IMPLEMENTED.
            return tagsByName.get(name.toUpperCase());
        }

        public final String toString(){
            return this.tagName;
        }
    }
}

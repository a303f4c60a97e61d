/*
 * Reads an archive entry by entry into a GenerationConfiguration and decides what to do with each
 * entry from its path. Layout and control XML feed spinner collection, and drawable paths become
 * spinner mappings. The web MVC JSON is held until the end, while configuration.xml and the
 * per-language strings.xml files are parsed as they are met. data.xml and data attachments are
 * kept only when the reader was built with data enabled. A checked error in one entry is reported
 * and reading moves on, but a runtime failure aborts the whole read.
 */
package com.talrovik.ag.storage.couch.service.generation;

import com.talrovik.ag.storage.api.error.model.ApiError;
import com.talrovik.ag.storage.couch.service.generation.exceptions.ApiErrorException;
import com.talrovik.ag.storage.couch.service.generation.exceptions.ApiErrorWrapperException;
import com.talrovik.ag.storage.couch.service.generation.exceptions.NullableApiErrorException;
import com.talrovik.ag.storage.couch.service.generation.bundle.source.EmptySource;
import com.talrovik.ag.storage.couch.service.generation.bundle.source.Source;
import com.talrovik.ag.storage.couch.service.generation.bundle.entry.Entry;
import com.talrovik.ag.storage.couch.service.generation.bundle.entry.EntrySource;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.RolePlatform;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.RoleType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableTemplate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveReader implements GenerationLoader {

    /**
     * Matches drawable or drawable-qualifier, a slash and an optional file name. Group 1 is the
     * folder and group 4 is the file name before its last extension, so drawable-hdpi/my.icon.png
     * gives drawable-hdpi and my.icon, and a bare drawable-hdpi/ leaves group 4 null.
     */
    private static final Pattern drawablePattern = Pattern.compile("(drawable(-\\w+)?)/(([\\w\\.]+)\\.\\w+)?");
    /**
     * Group 2 is the qualifier after values-, so values-de/strings.xml gives de; for plain
     * values/strings.xml it is null, which is why callers wrap it in defaultString to get an empty
     * string.
     */
    private static final Pattern stringsPattern = Pattern.compile("values(-([a-zA-Z_]+))?/strings\\.xml");
    private static final Pattern dataPattern = Pattern.compile("values(-([a-zA-Z_]+))?/data\\.xml");
    /**
     * Group 3 is everything after dataAttachments/, including subfolders, so
     * values-fr/dataAttachments/img/a.png gives fr and img/a.png.
     */
    private static final Pattern dataAttachmentPattern = Pattern.compile("values(-([a-zA-Z_]+))?/dataAttachments/(.+)");
    protected final Logger log = LoggerFactory.getLogger(ArchiveReader.class);
    private final Source archiveParser = new EmptySource();
    /**
     * When false, data.xml and dataAttachments entries still match their patterns but are skipped
     * rather than stored.
     */
    private final boolean withData;

    public ArchiveReader() {
        this(false);
    }

    public ArchiveReader(boolean withData) {
        this.withData = withData;
    }

    /**
     * Checks run in a fixed order and every matched branch before the last ends with continue, so
     * an entry is handled only by the first rule it fits. Layout files are stored even when
     * acceptResources is false, whereas control and drawable entries are only looked at when it is
     * true.
     */
    @Override
    public GenerationConfiguration load(EntrySource source, boolean acceptResources) throws NullableApiErrorException {

        final GenerationConfiguration ret = new GenerationConfiguration();
        String webMvcFile = null;
        try {
            for (Entry entry : source) {
                final String name = entry.getPath();
                try {
                    if (name.startsWith("layout/") && name.endsWith(".xml")) {
                        String content = entry.getText();
                        ret.getResourceValues().put(name.substring(name.lastIndexOf("/") + 1, name.length()), content);
                        if (acceptResources) {
                            ret.collectSpinners(content);
                        }
                        continue;
                    } else if (acceptResources && name.startsWith("control/") && name.endsWith(".xml")) {
                        ret.collectSpinners(entry.getText());
                        continue;
                    }
                    if (acceptResources) {
                        Matcher matcher = drawablePattern.matcher(name);
                        if (matcher.matches()) {
                            ret.addSpinnerMapping(
                                matcher.group(1),
                                matcher.group(4));
                            continue;
                        }
                    }
                    if (name.equals("src/web/webMvc.json")) {
                        // This is kept instead of applied so that it is handed over once, in the
                        // finally block; if several entries have this path, the last one read
                        // wins.
                        webMvcFile = entry.getText();
                        log.info("WEBMVC_FILE:" + webMvcFile);
                        continue;
                    } else if (name.equals("database/configuration.xml")) {
                        String content = entry.getText();
                        log.info("CONFIGURATION_FILE:" + content);
                        ret.parseConfiguration(content, acceptResources);
                        continue;
                    }
                    Matcher matcher = stringsPattern.matcher(name);
                    if (matcher.matches()) {
                        String content = entry.getText();
                        // Drops a leading byte order mark, which would otherwise stay as the first
                        // character of the XML handed to parseResources.
                        if (content.startsWith("\ufeff")) {
                            content = content.substring(1);
                        }
                        ret.parseResources(StringUtils.defaultString(matcher.group(2)), content);
                        continue;
                    }
                    matcher = dataPattern.matcher(name);
                    if (matcher.matches()) {
                        if (withData) {
                            String content = entry.getText();
                            ret.addLanguageValue(StringUtils.defaultString(matcher.group(2)), content);
                        }
                        continue;
                    }
                    matcher = dataAttachmentPattern.matcher(name);
                    if (matcher.matches()) {
                        if (withData) {
                            byte[] content = entry.getBytes();
                            ret.addFile(
                                StringUtils.defaultString(matcher.group(2)),
                                StringUtils.defaultString(matcher.group(3)), content);
                        }
                    }
                } catch (ApiErrorException apiError) {
                    // Per-entry checked failures are reported together with the entry path, and
                    // the loop goes on with the next entry, so one bad file does not stop the
                    // rest.
                    new GenerationErrors.ConfigurationXmlError(apiError, name).report();
                } catch (ApiErrorWrapperException wrapperError) {
                    new GenerationErrors.ResourceXmlError(wrapperError, name).report();
                } catch (IOException ioError) {
                    new GenerationErrors.FileReadError(ioError, name).report();
                }
            }
        } catch (RuntimeException e) {
            // Any unchecked exception, whether from iterating the source or from a parser, ends
            // the whole read and is wrapped with its cause kept.
            throw new NullableApiErrorException(new ApiError("error in reading of archive"), e);
        } finally {
            // This runs even when the read is aborted, so the web MVC content, or null if no such
            // entry was seen, is passed on before the method returns or throws.
            ret.setConfigurationSource(webMvcFile, acceptResources);
        }
        return ret;
    }

    /**
     * Reads the file as UTF-8 and parses it with resources off; an IOException is rethrown as
     * ApiErrorException with the cause attached.
     */
    private GenerationConfiguration readConfiguration(File file) throws ApiErrorException {
        GenerationConfiguration ret = new GenerationConfiguration();
        try {
            String conf = FileUtils.readFileToString(file, "UTF-8");
            ret.parseConfiguration(conf, false);
        } catch (IOException e) {
            throw new ApiErrorException(
                new ApiError("configuration.xml can't be read"),
                e);
        }

        return ret;
    }

    @Override
    public List<TableTemplate> loadTableTemplates(File confFile) throws ApiErrorException {
        GenerationConfiguration conf = readConfiguration(confFile);

        return conf.getConfiguration().toTableTemplates(conf);
    }

    @Override
    public List<RoleType> loadRoles(File confFile, RolePlatform platform) throws ApiErrorException {
        GenerationConfiguration conf = readConfiguration(confFile);

        List<RoleType> all = conf.getConfiguration().getRoles();

        List<RoleType> result = new ArrayList<RoleType>();
        for (RoleType role : all) {
            // When ALL is requested, only roles marked ALL are kept; for any other platform, roles
            // for that platform and roles marked ALL are both kept.
            boolean inserted = (platform == RolePlatform.ALL)
                ? (role.getPlatform() == platform)
                : ((role.getPlatform() == platform) || (role.getPlatform() == RolePlatform.ALL));

            if (inserted) {
                result.add(role);
            }
        }
        return result;
    }
}

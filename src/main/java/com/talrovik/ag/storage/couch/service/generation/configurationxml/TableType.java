/*
 * Maps one table element of the configuration XML, read by the Simple XML framework, onto fields,
 * then turns it into a TableTemplate for generation. Every attribute and child element is
 * optional, so most getters supply a default when the field is null, and toTable reads through
 * those getters rather than the raw fields. Column child elements of many kinds are gathered into
 * one ordered list, and each is converted by its own toColumn call with the same
 * GenerationConfiguration that also localizes the table name. Replication is described by two
 * attributes, replicate and replicateFromServer, and the getters reconcile them.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.TableReplicationType;
import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.AssignmentColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.AudioColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.BankingColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.BaseColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.CounterColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.DateColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.DateTimeColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.DateTimeDiffColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.DocumentColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.EmailColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.EnumColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.FrequencyColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.GpsColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.IBeaconColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.ListOfDateColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.ListOfDateTimeColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.ListOfTextColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.ListOfTimeColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.NumberColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.PhoneColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.PictureColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.PointerColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.SignatureColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.SmtpColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.StatusColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.TextColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.TimeColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.VideoColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.WeekdayColumnType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

/**
 * Non-strict parsing means elements and attributes not bound here are skipped instead of failing
 * the read.
 */
@Root(strict = false)
public class TableType {

    /**
     * Each entry name selects the column subclass to instantiate, and inline puts the column
     * elements directly under the table element with no wrapper, so mixed column kinds land in
     * this one list in the order they appear. A new column kind needs an entry here as well as its
     * class. The field starts as an empty list rather than null.
     */
    @ElementListUnion(value = {
            @ElementList(entry = "columnText", type = TextColumnType.class, inline = true, required = false, empty = false),
            @ElementList(entry = "columnListOfText", type = ListOfTextColumnType.class, inline = true, required = false, empty = false),

            @ElementList(entry = "columnNumber", type = NumberColumnType.class, inline = true, required = false, empty = false),

            @ElementList(entry = "columnDate", type = DateColumnType.class, inline = true, required = false, empty = false),
            @ElementList(entry = "columnListOfDate", type = ListOfDateColumnType.class, inline = true, required = false, empty = false),
            @ElementList(entry = "columnTime", type = TimeColumnType.class, inline = true, required = false, empty = false),
            @ElementList(entry = "columnListOfTime", type = ListOfTimeColumnType.class, inline = true, required = false, empty = false),
            @ElementList(entry = "columnDateTime", type = DateTimeColumnType.class, inline = true, required = false, empty = false),
            @ElementList(entry = "columnListOfDateTime", type = ListOfDateTimeColumnType.class, inline = true, required = false, empty = false),
            @ElementList(entry = "columnWeekDay", type = WeekdayColumnType.class, inline = true, required = false, empty = false),

            @ElementList(entry = "columnEmail", type = EmailColumnType.class, inline = true, required = false, empty = false),
            @ElementList(entry = "columnPhoneNumber", type = PhoneColumnType.class, inline = true, required = false, empty = false),
            @ElementList(entry = "columnGps", type = GpsColumnType.class, inline = true, required = false, empty = false),
            @ElementList(entry = "columnStatus", type = StatusColumnType.class, inline = true, required = false, empty = false),

            @ElementList(entry = "columnPicture", type = PictureColumnType.class, inline = true, required = false, empty = false),
            @ElementList(entry = "columnSignature", type = SignatureColumnType.class, inline = true, required = false, empty = false),
            @ElementList(entry = "columnVideo", type = VideoColumnType.class, inline = true, required = false, empty = false),
            @ElementList(entry = "columnAudio", type = AudioColumnType.class, inline = true, required = false, empty = false),
            @ElementList(entry = "columnDocument", type = DocumentColumnType.class, inline = true, required = false, empty = false),

            @ElementList(entry = "columnPointer", type = PointerColumnType.class, inline = true, required = false, empty = false),

            @ElementList(entry = "columnAssignment", type = AssignmentColumnType.class, inline = true, required = false, empty = false),

            @ElementList(entry = "columnIBeacon", type = IBeaconColumnType.class, inline = true, required = false, empty = false),

            @ElementList(entry = "columnDateTimeDiff", type = DateTimeDiffColumnType.class, inline = true, required = false, empty = false),

            @ElementList(entry = "columnEnum", type = EnumColumnType.class, inline = true, required = false, empty = false),
            @ElementList(entry = "columnCounter", type = CounterColumnType.class, inline = true, required = false, empty = false),
            @ElementList(entry = "columnFrequency", type = FrequencyColumnType.class, inline = true, required = false, empty = false),
            @ElementList(entry = "columnBanking", type = BankingColumnType.class, inline = true, required = false, empty = false),

            @ElementList(entry = "columnSmtp", type = SmtpColumnType.class, inline = true, required = false, empty = false)
            })
    protected List<BaseColumnType> columns = new ArrayList<>();

    /**
     * Returns the live list, not a copy, so changes made by callers show up in later toTable
     * calls.
     */
    public List<BaseColumnType> getColumns() {
        return columns;
    }

    @Attribute(name = "id", required = false)
    protected String id;

    @Attribute(name = "name", required = false)
    protected String name;

    /**
     * Null when the attribute is absent; getMode reports SMALL_DATA in that case.
     */
    @Attribute(name = "mode", required = false)
    protected TableMode mode;

    /**
     * Boolean form of replication; it only matters when replicateFromServer is absent, see
     * isReplicate and getReplicateFromServer.
     */
    @Attribute(name = "replicate", required = false)
    protected Boolean replicate;

    @Attribute(name = "replicateFromServer", required = false)
    protected TableReplication replicateFromServer;

    @Attribute(name = "noErasableContent", required = false)
    protected Boolean noErasableContent;

    @Attribute(name = "hidden", required = false)
    protected Boolean hidden;

    /**
     * Bound from the ssoUser child element and passed unchanged to the template as its SSO user
     * synchronization.
     */
    @Element(name = "ssoUser", required = false)
    protected UserSynchronizationType userSynchronization;

    @Attribute(name = "encrypt", required = false)
    protected Boolean encrypt;

    @Element(name = "mapPopup", required = false)
    protected MapPopupType mapPopup;

    @Attribute(name = "historicize", required = false)
    protected Boolean historicize;

    /**
     * Passed to the template unchanged and may be null; toTable sets it whatever the mode is.
     */
    @Attribute(name = "bigDataFilterColumn", required = false)
    private String bigDataFilterColumn;

    @Element(name = "recordUserAccessFilter", required = false)
    protected RecordUserAccessFilterType recordUserAccessFilter;

    @Element(name = "recordDataAccessFilter", required = false)
    private RecordDataAccessFilterType recordDataAccessFilter;

    @Element(name = "recordRoleAccessFilter", required = false)
    private RecordRoleAccessFilterType recordRoleAccessFilter;

    @Element(name = "tableMenus", required = false)
    protected TableMenusType tableMenus;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TableMode getMode() {
        return ObjectUtils.defaultIfNull(mode, TableMode.SMALL_DATA);
    }

    public void setMode(TableMode mode) {
        this.mode = mode;
    }

    /**
     * replicateFromServer wins when set, giving true only for ALL. Otherwise a missing or true
     * replicate counts as replicating, so only an explicit replicate="false" gives false. Example:
     * replicate="false" with replicateFromServer="ALL" returns true. The result is true exactly
     * when getReplicateFromServer returns ALL.
     */
    public boolean isReplicate() {
        return replicateFromServer != null ? replicateFromServer == TableReplication.ALL : !Boolean.FALSE.equals(replicate);
    }

    public void setReplicate(boolean replicate) {
        this.replicate = replicate;
    }

    public TableReplication getReplicateFromServer() {
        // Derives the value when replicateFromServer is absent: replicate missing or true gives
        // ALL, replicate false gives NONE. Example: only replicate="false" present yields NONE,
        // which toTable then maps to a TableReplicationType.
        return ObjectUtils.defaultIfNull(replicateFromServer, (!Boolean.FALSE.equals(replicate) ? TableReplication.ALL : TableReplication.NONE));
    }

    public void setReplicateFromServer(TableReplication replicateFromServer) {
        this.replicateFromServer = replicateFromServer;
    }

    /**
     * Defaults to false: only an explicit true returns true. Once a setter has run the field is no
     * longer null, so the default stops applying.
     */
    public boolean isNoErasableContent() {
        return Boolean.TRUE.equals(noErasableContent);
    }

    public void setNoErasableContent(boolean noErasableContent) {
        this.noErasableContent = noErasableContent;
    }

    public boolean isHidden() {
        return Boolean.TRUE.equals(hidden);
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public UserSynchronizationType getUserSynchronization() {
        return userSynchronization;
    }

    public void setUserSynchronization(UserSynchronizationType userSynchronization) {
        this.userSynchronization = userSynchronization;
    }

    /**
     * Defaults to true, the opposite of hidden and noErasableContent: an absent attribute
     * encrypts, and only an explicit false turns it off.
     */
    public boolean isEncrypt() {
        return !Boolean.FALSE.equals(encrypt);
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    /**
     * Builds a fresh TableTemplate on each call. The XML id becomes the template name, while the
     * XML name attribute is only used as a key for localized values from the configuration.
     * Boolean and enum settings reach the template already defaulted by the getters. Child element
     * objects such as the filters, map popup and menus are handed over as the same instances, not
     * copies.
     */
    public TableTemplate toTable(GenerationConfiguration configuration) {
        TableTemplate table = new TableTemplate();
        table.setName(getId());
        table.setNameI18n(configuration.getLocalizedValues(getName()));
        table.setNoErasableContent(isNoErasableContent());
        // Converts between the two replication enums through their string values, so each
        // TableReplication value needs a TableReplicationType with the same value for fromValue to
        // resolve it.
        table.setReplicationType(TableReplicationType.fromValue(getReplicateFromServer().value()));
        table.setHidden(isHidden());
        // Only BIG_DATA marks the template as big data; an absent mode defaults to SMALL_DATA and
        // so gives false.
        table.setBigData(getMode() == TableMode.BIG_DATA);

        // Presized to the column count. Columns convert in list order, so the template keeps the
        // XML order, and an empty columns list gives an empty, not null, column list.
        table.setColumns(new ArrayList<>(columns.size()));
        for (BaseColumnType column : columns) {
            table.getColumns().add(column.toColumn(configuration));
        }

        table.setSsoUserSynchronization(getUserSynchronization());

        table.setMapPopup(getMapPopup());

        table.setEncrypt(isEncrypt());

        table.setRecordUserAccessFilter(getRecordUserAccessFilter());
        table.setRecordDataAccessFilter(getRecordDataAccessFilter());
        table.setRecordRoleAccessFilter(getRecordRoleAccessFilter());
        table.setTableMenus(getTableMenus());
        table.setHistoricize(isHistoricize());
        table.setBigDataFilterColumn(getBigDataFilterColumn());
        return table;
    }

    public RecordUserAccessFilterType getRecordUserAccessFilter() {
        return recordUserAccessFilter;
    }

    public MapPopupType getMapPopup() {
        return mapPopup;
    }

    public void setMapPopup(MapPopupType mapPopup) {
        this.mapPopup = mapPopup;
    }

    public RecordDataAccessFilterType getRecordDataAccessFilter() {
        return recordDataAccessFilter;
    }

    public void setRecordDataAccessFilter(RecordDataAccessFilterType recordDataAccessFilter) {
        this.recordDataAccessFilter = recordDataAccessFilter;
    }

    public void setRecordRoleAccessFilter(RecordRoleAccessFilterType recordRoleAccessFilter) {
        this.recordRoleAccessFilter = recordRoleAccessFilter;
    }

    public RecordRoleAccessFilterType getRecordRoleAccessFilter() {
        return recordRoleAccessFilter;
    }

    public void setRecordUserAccessFilter(RecordUserAccessFilterType recordUserAccessFilter) {
        this.recordUserAccessFilter = recordUserAccessFilter;
    }

    public TableMenusType getTableMenus() {
        return tableMenus;
    }

    public void setHistoricize(boolean historicize) {
        this.historicize = historicize;
    }

    /**
     * Returns a boxed Boolean, yet never null: absent or true gives true and only an explicit
     * false gives false.
     */
    public Boolean isHistoricize() {
        return !Boolean.FALSE.equals(historicize);
    }

    public String getBigDataFilterColumn() {
        return bigDataFilterColumn;
    }

    public void setBigDataFilterColumn(String bigDataFilterColumn) {
        this.bigDataFilterColumn = bigDataFilterColumn;
    }
}

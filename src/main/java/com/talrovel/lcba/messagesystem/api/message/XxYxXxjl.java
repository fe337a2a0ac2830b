/*
 * JPA entity mapped to table XX_YX_XXJL, with one row for each message record. Lombok generates
 * the accessors, equals, hashCode, toString and both constructors. MessageRemoteProcessor fills
 * only some fields before sending the object as JSON; id, sffswj, xxlxbz, xxsxbz, xxcssj, csxxzj,
 * sfsc, zhxgsj, sjbsbh, cfcs and cfglid stay null there.
 */
package com.talrovel.lcba.messagesystem.api.message;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name="XX_YX_XXJL")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class XxYxXxjl {
    /**
     * Hibernate's "uuid" generator fills id when the entity is persisted, so it is null in JSON
     * built by MessageRemoteProcessor.
     */
    @Id
    @Column(name = "ID")
    @GenericGenerator(name="system-uuid",strategy = "uuid")
    @GeneratedValue(generator = "system-uuid")
    private String id;
    @Column(name = "XXID")
    private String xxId;
    /**
     * MessageRemoteProcessor puts the topic here, and the tag in ejzt.
     */
    @Column(name = "YJZT")
    private String yjzt;
    @Column(name = "KEY")
    private String key;
    @Column(name = "XXNR")
    private String xxnr;
    @Column(name = "XXLXMC")
    private String xxlxmc;
    /**
     * Null when the message's born timestamp was not positive.
     */
    @Column(name = "FSSJ")
    private Date fssj;
    /**
     * Holds the user properties as one JSON string, not as separate columns.
     */
    @Column(name = "FJSX")
    private String fjsx;
    @Column(name = "YCXX")
    private String ycxx;
    @Column(name = "XXSXMC")
    private String xxsxmc;
    @Column(name = "SFFSWJ")
    private String sffswj;
    @Column(name = "XXLXBZ")
    private String xxlxbz;
    @Column(name = "XXSXBZ")
    private String xxsxbz;
    @Column(name = "EJZT")
    private String ejzt;
    @Column(name = "SHARDINGKEY")
    private String shardingKey;
    @Column(name = "XXCSSJ")
    private Date xxcssj;
    @Column(name = "CSXXZJ")
    private String csxxzj;
    /**
     * Reconsume count kept as a string.
     */
    @Column(name = "CSXFCS")
    private String csxfcs;
    @Column(name = "FSHZJS")
    private String fshzjs;
    @Column(name = "PCID")
    private String pcid;
    @Column(name = "SFSC")
    private String sfsc;
    @Column(name = "CJSJ")
    private Date cjsj;
    @Column(name = "ZHXGSJ")
    private Date zhxgsj;
    @Column(name = "SJBSBH")
    private String sjbsbh;
    /**
     * These two column names are lowercase, unlike every other mapping here.
     */
    @Column(name = "cfcs")
    private String cfcs;
    @Column(name = "cfglid")
    private String cfglid;
}

/*
 * Patient row whose userId is not generated but copied from the UserEntity that register just
 * inserted.
 */
package com.tormeria.server.pojo.entity;

import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "uc_patient_user")
public class UcPatientUserEntity {
    @Id
    private Long userId;

    private String contactMobile;

    private Short userStatus;
}

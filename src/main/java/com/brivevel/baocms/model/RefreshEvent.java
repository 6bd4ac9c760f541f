package com.brivevel.baocms.model;

/* posted when a WeChat payment went through: the paying screen opens the order page */
public class RefreshEvent {
}

/*
 * Lists the alert kinds the background service passes to its notification method.
 */
package com.minefen.flow_manager.Service;

/* 流量警告類別 */
enum FlowAlert { 
	EXPIRE,
	WARNING,
	OVER_FLOW, 
	SERVICE_STOP_ERROR; 
}

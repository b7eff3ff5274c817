/*
 * Keeps process-wide public static boolean flags, one per order list or screen, each starting
 * false; setAllFalse raises nearly all of them at once.
 */
package com.galnelix.utils;

public class UpdateState {
public static boolean evalucationWaitFlag = false; //待评价订单

public static boolean evalucationWaitPayFlag = false; //待支付订单

public static boolean evalucationCompeleteFlag = false; //已完成订单

public static boolean payFlag = false;

public static boolean myprefrence_now_user = false;

public static boolean myprefrence_back_money = false;

public static boolean myprefrence_pay = false;

public static boolean Today_Preferential_Details_Activity = false;

public static boolean myOrder_details_evalucation = false;

public static boolean myOrder_details_used = false;

public static boolean carWash_oppinment = false;

public static boolean total_point = false;

public static boolean myOrder_pay_state = false;

public static boolean myOrder_back_money = false;

public static boolean my_pre_oder = false;

/**
 * setAllFalse never touches this flag, so it changes only when it is assigned directly.
 */
public static boolean homepage = false;

/**
 * Sets every flag except homepage to true, and homepage keeps its value; each is a plain static
 * write with no synchronization.
 */
public static void setAllFalse(){
	
	UpdateState.evalucationWaitFlag=true;
	UpdateState.evalucationWaitPayFlag=true;
	UpdateState.evalucationCompeleteFlag=true;
	
	UpdateState.payFlag=true;
	
	UpdateState.myprefrence_now_user=true;
	
	UpdateState.myprefrence_back_money=true;
	
	UpdateState.myprefrence_pay=true;
	
	UpdateState.Today_Preferential_Details_Activity=true;
	
	UpdateState.myOrder_details_evalucation=true;
	
	UpdateState.myOrder_details_used=true;
	
	UpdateState.carWash_oppinment=true;
	
	UpdateState.total_point=true;
	
	UpdateState.myOrder_pay_state=true;
	
	UpdateState.total_point=true;
	
	UpdateState.myOrder_back_money=true;
	
	UpdateState.my_pre_oder=true;
}
}

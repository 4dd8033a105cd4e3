// The side of WebLevel1Activity on its pages: the functions the app calls on them, and a control
// for each method of its bridges "JSAndroidBridge" and "invitation".
function $(id) {
	return document.getElementById(id);
}
function show(text) {
	$("result").textContent = text;
}
function setUser(userInfo) {
	$("user").value = userInfo || "{}";
}
function setPos(jsonParam) {
	var p = jsonParam ? JSON.parse(jsonParam) : {};
	if (p.lon) {
		$("lon").value = $("lon2").value = p.lon;
		$("lat").value = $("lat2").value = p.lat;
	}
}
// After load (most pages): login state 0/1, the user (JSON), client info, device id, screen size, page parameter (JSON or "").
window.callbackInit = function (isLogin, userInfo, ua, pid, width, height, jsonParam) {
	show((isLogin == 1 ? "已登录" : "未登录") + " " + jsonParam);
	setUser(userInfo);
	setPos(jsonParam);
};
// After load of poiselect.html and of bus_index.html: as callbackInit without the screen size.
window.callbackInitSearchPage = window.callbackInitSettingStartEndPage = function (isLogin, userInfo, ua, pid, jsonParam) {
	window.callbackInit(isLogin, userInfo, ua, pid, 0, 0, jsonParam);
};
// After load of trip_collection.html: the position.
window.callbackInitCustomPage = function (lon, lat) {
	setPos(JSON.stringify({ lon: lon, lat: lat }));
};
window.callbackGetUserInfo = window.callbackAutoLoginDone = function (userInfo) {
	setUser(userInfo);
};
// The new avatar was stored: the user (JSON), or "" when it failed.
window.callbackSetUserAvatar = function (userInfo) {
	show(userInfo ? "头像已更新" : "头像设置失败");
	if (userInfo)
		setUser(userInfo);
};
// The signed-in platform's user (JSON), or "" when not authorised.
window.callbackGetSNSUserInfo = function (snsUser) {
	show(snsUser || "未授权");
};
window.callbackChooseLocation = function (type, lon, lat, poiName) {
	$("lon").value = lon;
	$("lat").value = lat;
	$("text").value = poiName;
	show(type + ": " + poiName);
};
window.callbackDisplayPointInMap = function (lon, lat, locationName, type) {
	window.callbackChooseLocation(type, lon, lat, locationName);
};
// The server's answer to binding and getList, then to invation (JSON text).
window.initparm = window.inviteResult = function (json) {
	show(json);
};
function v(id) {
	return $(id).value;
}
// A bus route as displayRouteInMap takes it: [[lon, lat], ...] from start to end.
function route() {
	return JSON.stringify([[+v("lon"), +v("lat")], [+v("lon2"), +v("lat2")]]);
}
function button(label, code) {
	return '<button onclick="' + code + '">' + label + '</button> ';
}
document.write('<p id="result"></p>'
	+ '<p>用户 <textarea id="user" rows="2" cols="30">{}</textarea></p>'
	+ '<p>起点 <input id="lon" size="9"> <input id="lat" size="9"> 终点 <input id="lon2" size="9"> <input id="lat2" size="9"></p>'
	+ '<p>名称/电话 <input id="text"> 邮箱 <input id="email"> 密码 <input id="password" type="password"></p><p>'
	+ button("用户信息", "JSAndroidBridge.getUserInfo()")
	+ button("保存资料", "JSAndroidBridge.updateUserInfo(v('user'), '')")
	+ button("退出登录", "JSAndroidBridge.updateUserInfo('{}', '')")
	+ button("登录通知", "JSAndroidBridge.loginNotify(v('email'), v('password'), v('user'), '')")
	+ button("设置头像", "JSAndroidBridge.setUserAvatar()")
	+ button("拨打电话", "JSAndroidBridge.makeACall(v('text'))")
	+ button("服务条款", "JSAndroidBridge.gotoServicePage()")
	+ '</p><p>'
	+ button("选起点", "JSAndroidBridge.chooseLocation('start')")
	+ button("选终点", "JSAndroidBridge.chooseLocation('end')")
	+ button("地图上看", "JSAndroidBridge.displayPointInMap(v('lon'), v('lat'), v('text'), '', 'start')")
	+ button("公交路线", "JSAndroidBridge.displayRouteInMap(v('lon'), v('lat'), v('lon2'), v('lat2'), route())")
	+ button("步行路线", "JSAndroidBridge.displayWalkDriveRouteInMap(v('lon'), v('lat'), v('lon2'), v('lat2'), '1')")
	+ button("驾车路线", "JSAndroidBridge.displayWalkDriveRouteInMap(v('lon'), v('lat'), v('lon2'), v('lat2'), '2')")
	+ button("自定义路线", "JSAndroidBridge.customRouteGotoMap(v('lon'), v('lat'), v('lon2'), v('lat2'))")
	+ '</p><p><select id="sns"><option value="sinaweibo">新浪微博</option><option value="qqweibo">腾讯微博</option>'
	+ '<option value="qzone">QQ空间</option></select> '
	+ button("第三方资料", "JSAndroidBridge.getSNSUserInfo(v('sns'))")
	+ button("绑定", "invitation.binding(v('sns'))")
	+ button("好友列表", "invitation.getList(v('sns'), 1, 20)")
	+ button("邀请", "invitation.invation(v('sns'), v('text'))")
	+ '</p><p>'
	+ button("返回", "JSAndroidBridge.gotoPrePage()")
	+ button("关闭", "JSAndroidBridge.closeThisPage()")
	+ button("回到地图", "JSAndroidBridge.routeCloseThisPage()")
	+ '</p>');

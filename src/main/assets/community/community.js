// The community pages' side of MainCommunityActivity: the functions the app calls on them, and a
// control for each method of its bridges "init", "invitation" and "share".
function show(id, text) {
	document.getElementById(id).textContent = text;
}
function args(a) {
	return Array.prototype.join.call(a, ", ");
}
function snsType() {
	return document.getElementById("sns").value;
}
// After load. index: (uid, pid, width, height, "communityindex"); message: (uid, uid, 0, 10, true, pid, "message").
window.initPageManager = function () {
	show("init", args(arguments));
};
// After load of the detail page: (publishId, width, height, uid, pid, "mappersonaldetails", publishType).
window.initPageManagerClient = function () {
	show("init", args(arguments));
};
// After load, when a personal page opened this one: its parameter.
window.personalGotoCommunityPage = function (param) {
	show("init", param);
};
// The page failed to load; the app steps back in its history.
window.backPage = function () {
	show("result", "加载失败");
};
// The server's answer to binding or getList (JSON text): the friends found are listed to invite.
window.initparm = function (json) {
	var o = JSON.parse(json), html = "";
	for (var i = 0; o.list && i < o.list.length; i++)
		html += '<label><input type="checkbox" value="' + o.list[i].unitId + '"' + (o.list[i].invited ? " checked disabled" : "")
			+ '>' + o.list[i].username + '</label><br>';
	document.getElementById("friends").innerHTML = html;
	show("result", o.list ? "好友 " + o.total + " 人" : (o.code == 0 ? "已绑定 " + o.type : o.desc));
};
// The server's answer to invation (JSON text).
window.inviteResult = function (json) {
	var o = JSON.parse(json);
	show("result", o.code == 0 ? "已邀请 " + o.invited + " 人" : o.desc);
};
function invite() {
	var boxes = document.querySelectorAll("#friends input:checked:not([disabled])"), ids = [];
	for (var i = 0; i < boxes.length; i++)
		ids.push(boxes[i].value);
	invitation.invation(snsType(), ids.join(","));
}
document.write('<p id="init"></p><p>'
	+ '<button onclick="init.goPersonal()">个人中心</button> '
	+ '<button onclick="init.goUserInfoMgr()">编辑资料</button> '
	+ '<button onclick="init.gotoPersonalDetail(document.getElementById(\'init\').textContent)">个人详情</button> '
	+ '<button onclick="init.goBack()">后退</button> '
	+ '<button onclick="init.finish()">关闭</button></p>'
	+ '<p><select id="sns"><option value="sinaweibo">新浪微博</option><option value="qqweibo">腾讯微博</option></select> '
	+ '<button onclick="invitation.binding(snsType())">绑定</button> '
	+ '<button onclick="invitation.getList(snsType(), 1, 20)">好友列表</button> '
	+ '<button onclick="invite()">邀请</button></p>'
	+ '<p id="result"></p><div id="friends"></div>'
	+ '<p><button onclick="share.shareMethod(document.title)">分享</button></p>');

// 列表页的公共部分：载入后按Android.getParams()的参数取第一页，"更多"取下一页，点一项打开它。
// 每个页面定义render(item)，返回一项的HTML。
var params = JSON.parse(Android.getParams());
var page = 1;
var baseUrl = '';

function load(json, url) {
	baseUrl = url;
	var items = JSON.parse(json);
	var list = document.getElementById('list');
	for (var i = 0; i < items.length; i++) {
		var row = document.createElement('div');
		row.className = 'item';
		row.setAttribute('data-id', String(items[i].id));
		row.innerHTML = render(items[i]);
		row.onclick = openItem(items[i]);
		list.appendChild(row);
	}
	document.getElementById('more').style.display = items.length < params.pageSize ? 'none' : 'block';
}

function openItem(item) {
	return function() {
		Android.openBook(String(item.id));
	};
}

function more() {
	page++;
	Android.getMore(page);
}

function clearData() {
	document.getElementById('list').innerHTML = '';
	page = 1;
}

function image(path) {
	return path ? '<img src="' + baseUrl + path + '">' : '';
}

function text(value) {
	return value == null ? '' : value;
}

window.onload = function() {
	Android.getMore(1);
};

-- The example page, drawn inside a margin where the fill shows: a title in the project's font, its logo, a square where the mouse is pressed,
-- and a counter that Tick keeps.
local width, height = 0, 0
local page = ""
local ticks = 0
local press = nil

function SetBounds(bounds)
	width, height = bounds.width, bounds.height
	if height > width then
		environment:SetPortrait()
	else
		environment:SetLandscape()
	end
end

function SetCurrentPage(name)
	page = name
end

function Paint(g)
	g:setColor(30, 60, 120, 255)
	g:fillRect(40, 40, width - 80, height - 80)
	g:drawImage("logo.png", width / 2 - 100, height / 4, 200, 200)
	g:setFont("serif.ttf", 14)
	g:setColor(255, 255, 255, 255)
	g:drawText("Page " .. page, 0, 0, width, height / 4, Alignment.Center)
	g:setFont("serif.ttf", 8)
	g:drawText(string.format("%d ticks, %d s, %d dpi", ticks, math.floor(environment:GetSeconds()), environment:GetDpi()), 60, height - 200, width - 120, 160, Alignment.Right)
	if press then
		g:setColor(255, 200, 0, 255)
		g:fillRect(press.x - 60, press.y - 60, 120, 120)
	end
end

function Pressed(button, x, y)
	print("Pressed", button, x, y)
	press = { x = x, y = y }
	environment:Repaint()
end

function Released(button, x, y)
	print("Released", button, x, y)
	press = nil
	environment:PlayAudio("click.wav", 0.5, 0.5)
	environment:Repaint()
end

function Tick()
	ticks = ticks + 1
	if ticks % 30 == 0 then
		environment:Repaint()
	end
end
